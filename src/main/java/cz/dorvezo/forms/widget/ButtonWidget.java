/*
 * A keyed widget drawn as a vertical column of its title and description, which runs the action
 * from its JSON when tapped.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.action.Action;

/**
 * A row with a title and a description that does its {@code "action"} when tapped.
 */
public class ButtonWidget extends KeyedWidget
{
	private static final Log LOG = createLog(ButtonWidget.class);

	public static class Attributes extends KeyedWidget.Attributes
	{
		/**
		 * TYPE: Action (optional)
		 */
		public static final String ACTION = "action";
	}

	@Nullable
	private final Action mAction;

	public ButtonWidget(@Nullable Json.Dict params)
	{
		super(LOG, params);
		// Without params or an action, the widget still shows but has no click listener.
		mAction = params == null ? null : Action.inflate(params.get(Attributes.ACTION));
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout layout = createParentLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		View title = createTitleView(activity);
		// The title and the description are each added only when their view exists.
		if (title != null)
		{
			layout.addView(title);
		}
		View description = createDescriptionView(activity);
		if (description != null)
		{
			layout.addView(description);
		}
		if (mAction != null)
		{
			// The listener keeps the activity the view was built in and passes it to the action on
			// every tap.
			layout.setOnClickListener(v -> mAction.perform(activity));
		}
		return layout;
	}
}
