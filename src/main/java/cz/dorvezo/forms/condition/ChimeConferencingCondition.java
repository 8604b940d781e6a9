/*
 * Holds when ConferencingUtil reports Chime conferencing enabled. Its bind does nothing, so it
 * registers no widget listener.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;

public class ChimeConferencingCondition extends Condition
{

	public ChimeConferencingCondition(Json.Dict json)
	{
		super(json);
	}

	@Override
	protected boolean evaluate()
	{
		return ConferencingUtil.isChimeConferencingEnabled(this);
	}

	@Override
	public void bind(@NonNull Item widget)
	{

	}
}
