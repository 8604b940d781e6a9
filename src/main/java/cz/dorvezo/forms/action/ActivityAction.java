/*
 * Reads a class name, a form and a label from the action's JSON once, when built. On perform it
 * starts that activity with the form and the label as extras. Missing JSON or a missing class name
 * makes perform do nothing.
 */
package cz.dorvezo.forms.action;

import android.content.Intent;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.util.Types;

/**
 * Opens a screen of the app: the activity of the class {@code "activity"}, with the form
 * {@code "form"} and the title {@code "label"} when given.
 */
public class ActivityAction extends Action
{
	public static class Attributes extends Action.Attributes
	{
		public static final String ACTIVITY = "activity";
		public static final String FORM = "form";
		public static final String LABEL = "label";
	}

	@Nullable
	private final String mActivity;
	@Nullable
	private final String mForm;
	@Nullable
	private final String mLabel;

	public ActivityAction(@Nullable Json.Dict params)
	{
		super(params);
		// A null params leaves all three values null.
		mActivity = params == null ? null : Types.getString(params.get(Attributes.ACTIVITY));
		mForm = params == null ? null : Types.getString(params.get(Attributes.FORM));
		mLabel = params == null ? null : Types.getString(params.get(Attributes.LABEL));
	}

	@Override
	public void perform(Activity activity)
	{
		if (mActivity == null)
		{
			return;
		}
		// The class name is looked up in the package of the calling activity, so it must name a
		// class of this app.
		Intent intent = new Intent().setClassName(activity, mActivity);
		if (mForm != null)
		{
			// The forms Activity base reads the LABEL extra for its title; FORM_NAME is the key
			// under which the form is passed.
			intent.putExtra("FORM_NAME", mForm);
		}
		if (mLabel != null)
		{
			intent.putExtra("LABEL", mLabel);
		}
		activity.startActivity(intent);
	}
}
