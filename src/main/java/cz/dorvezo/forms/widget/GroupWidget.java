/*
 * A vertical layout with the group's optional title and description, followed by the views of its
 * child widgets from WidgetList.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;

/**
 * A titled group of child widgets, set apart from its neighbours.
 */
public class GroupWidget extends WidgetList
{
	public GroupWidget(@Nullable Json.Dict data)
	{
		super(data);
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		View title = createTitleView(activity);
		if (title != null)
		{
			layout.addView(title);
		}
		View description = createDescriptionView(activity);
		if (description != null)
		{
			layout.addView(description);
		}
		// Child views go below the headers, in the order addChildViews adds them.
		addChildViews(activity, layout);
		return layout;
	}
}
