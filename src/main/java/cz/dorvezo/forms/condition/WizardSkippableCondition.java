package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * The condition of a wizard step that the user may skip: the step offers "Next" and shows while
 * the nested {@code "condition"} holds (always, without one).
 */
public class WizardSkippableCondition extends Condition
{
	public static class Attributes extends Condition.Attributes
	{
		/**
		 * TYPE: Condition (optional)
		 */
		public static final String CONDITION = "condition";
	}

	private final Condition mCondition;

	public WizardSkippableCondition(Json.Dict json)
	{
		super(json);
		// No nested condition means the step always shows.
		mCondition = json == null ? null : Condition.inflate(json.get(Attributes.CONDITION));
		if (mCondition != null)
		{
			// Changes of the nested condition are passed on through conditionChanged, which
			// applies this condition's negate on top.
			mCondition.bindListener((Condition.Listener) valid -> conditionChanged(valid));
		}
	}

	@Override
	protected boolean evaluate()
	{
		return mCondition == null || mCondition.validate();
	}

	@Override
	public void bind(@NonNull Item item)
	{
		if (mCondition != null)
		{
			mCondition.bind(item);
		}
	}
}
