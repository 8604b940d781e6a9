package cz.dorvezo.forms.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;

/**
 * The root of a form: its widgets ({@code "children"}) in a scrolling screen.
 */
public class Form extends WidgetList
{
	public Form(@Nullable Json.Dict data)
	{
		super(data);
	}

	/**
	 * @param json the form, as {@link cz.dorvezo.theme.Theme#getForm(String)} gives it; null for an empty form
	 */
	public static Form inflate(Context context, @Nullable Json json)
	{
		// A null JSON gives a form with no data, that is, an empty form.
		return new Form(json == null ? null : json.asDict());
	}

	@Override
	protected View createView(Activity activity)
	{
		ScrollView content = new ScrollView(activity);
		// Android saves a view's state, such as the scroll position, only when the view has an id.
		content.setId(R.id.content);
		// The content wraps its height so it can grow taller than the screen and scroll.
		content.addView(super.createView(activity), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return content;
	}
}
