/*
 * Lets the user pick one of several options, each a title and a JSON value, read from the
 * "options" array into two parallel lists. The view shows the title, the chosen option's title and
 * the description. Tapping it opens a single-choice dialog, and a pick goes through valueChanged,
 * so listeners may still refuse it. Every accepted change refreshes the shown text.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of one of the {@code "options"}, each a title and the value it stands for.
 */
public class SelectWidget extends KeyedWidget
{
	private static final Log LOG = createLog(SelectWidget.class);

	public static class Attributes extends KeyedWidget.Attributes
	{
		/**
		 * TYPE: Array: {"title": String, "value": any}
		 */
		public static final String OPTIONS = "options";
		public static final String VALUE = "value";
	}

	/**
	 * The title and the value at one index belong to the same option; both lists always grow
	 * together, so an index into one is valid in the other.
	 */
	private final List<String> mTitles = new ArrayList<>();
	private final List<Json> mValues = new ArrayList<>();
	@Nullable
	private TextView mSelected;

	public SelectWidget(@Nullable Json.Dict params)
	{
		super(LOG, params);
		Json.Array options = params == null ? null : Types.asArray(params.get(Attributes.OPTIONS));
		if (options == null)
		{
			return;
		}
		// Entries that are not dicts are skipped for both lists, which keeps them aligned; with no
		// options array both lists stay empty.
		for (Json option : options)
		{
			Json.Dict dict = option.asDict();
			if (dict != null)
			{
				mTitles.add(Theme.getString(dict.get(Attributes.TITLE)));
				mValues.add(dict.get(Attributes.VALUE));
			}
		}
	}

	/**
	 * @return the position of the option of the value, or -1 when none has it
	 */
	protected int getItemPositionByValue(Object value)
	{
		// Wraps the value in Json so indexOf compares it with the stored Json values; when two
		// options share a value, the first one's position is returned.
		return mValues.indexOf(new Json(value));
	}

	@Override
	protected void valueChanged(Object newValue)
	{
		super.valueChanged(newValue);
		showSelected();
	}

	private void showSelected()
	{
		if (mSelected == null)
		{
			return;
		}
		int position = getValue() == null ? -1 : getItemPositionByValue(getValue());
		// When no option matches, e.g. a stored value that was later dropped from the options, the
		// raw value is shown as text instead of a title.
		mSelected.setText(position < 0 ? Types.toString(getValue(), "") : mTitles.get(position));
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout layout = createParentLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		View title = createTitleView(activity);
		if (title != null)
		{
			layout.addView(title);
		}
		mSelected = ViewUtil.API.createTextView(activity, R.attr.settingsSelectStyle);
		// Earlier calls to valueChanged returned early in showSelected while there was no view, so
		// the current value is shown here.
		showSelected();
		layout.addView(mSelected);
		View description = createDescriptionView(activity);
		if (description != null)
		{
			layout.addView(description);
		}
		// The checked item is worked out each time the dialog opens, so it matches the value at
		// that moment; -1 checks no item.
		layout.setOnClickListener(v -> new AlertDialog.Builder(activity)
				.setTitle(mTitle)
				.setSingleChoiceItems(mTitles.toArray(new String[0]),
						getValue() == null ? -1 : getItemPositionByValue(getValue()), (dialog, which) -> {
							dialog.dismiss();
							// The stored Json is unwrapped back to a plain value; going through
							// valueChanged rather than setValue lets listeners discard the pick.
							valueChanged(mValues.get(which).getValue());
						})
				.show());
		return layout;
	}
}
