package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.util.Types;

/**
 * Recording storage select widget to handle internal/external location options
 *
 * @see SelectWidget
 * @see KeyedWidget
 */
public class RecordingStorageWidget extends SelectWidget
{
	public RecordingStorageWidget(Json.Dict params)
	{
		super(params);
	}

	/**
	 * Sets the recording storage path based on the selected value.
	 * The "external" and "internal" options are mapped to the corresponding recording path.
	 */
	@Override
	protected void valueChanged(Object newValue)
	{
		String value = Types.convertTo(newValue, String.class);
		// Only these two options are replaced by a full recording path, true meaning external.
		// Other values pass unchanged.
		if ("external".equals(value) || "internal".equals(value))
		{
			value = FileStorageManager.getInstance().getExpandableRecordingPath("external".equals(value));
		}
		super.valueChanged(value);
	}

	@Override
	protected int getItemPositionByValue(Object newValue)
	{
		// Maps a stored path back to its option by substring. "external" is tested first, so a
		// path containing both words selects external.
		String value = Types.convertTo(newValue, String.class);
		if (value.contains("external"))
		{
			value = "external";
		}
		else if (value.contains("internal"))
		{
			value = "internal";
		}
		return super.getItemPositionByValue(new Json(value));
	}
}
