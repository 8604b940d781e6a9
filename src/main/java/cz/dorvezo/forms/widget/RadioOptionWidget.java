/*
 * Shows one option as a radio button titled with the widget's title, with the description, if any,
 * under it. The option's value comes from its JSON and never changes. The checked state is kept in
 * a field, so it can be set before or after the view exists. A click only runs the callback given
 * to setOnButtonPressed.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.util.Types;

/**
 * One option of a {@link RadioWidget}: a radio button with a title that stands for its {@code "value"}.
 */
public class RadioOptionWidget extends Widget
{
	public static class Attributes extends Widget.Attributes
	{
		/**
		 * TYPE: String
		 */
		public static final String VALUE = "value";
	}

	@Nullable
	private final String mOptionValue;
	@Nullable
	private Runnable mOnButtonPressed;
	@Nullable
	private RadioButton mButton;
	/**
	 * Holds the checked state while no button exists, so a setChecked made before createView still
	 * shows in the new button.
	 */
	private boolean mChecked;

	public RadioOptionWidget(@Nullable Json.Dict params)
	{
		super(params);
		mOptionValue = params == null ? null : Types.toString(params.get(Attributes.VALUE));
	}

	/**
	 * Returns the option's own value, not the one the base class stores, so it stays the same
	 * whatever valueChanged or setValue receive.
	 */
	@Nullable
	@Override
	public String getValue()
	{
		return mOptionValue;
	}

	public void setOnButtonPressed(@Nullable Runnable onButtonPressed)
	{
		mOnButtonPressed = onButtonPressed;
	}

	public void setChecked(boolean checked)
	{
		mChecked = checked;
		if (mButton != null)
		{
			mButton.setChecked(checked);
		}
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		mButton = new RadioButton(activity);
		mButton.setText(mTitle);
		mButton.setChecked(mChecked);
		// The button sits in a plain LinearLayout, not a RadioGroup, so a click checks only this
		// button; the callback, if set, is the only way the click is reported.
		mButton.setOnClickListener(v -> {
			if (mOnButtonPressed != null)
			{
				mOnButtonPressed.run();
			}
		});
		layout.addView(mButton);
		View description = createDescriptionView(activity);
		if (description != null)
		{
			layout.addView(description);
		}
		return layout;
	}
}
