package cz.dorvezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content view, filling the window; the theme is applied to it as a whole.
 */
@SuppressLint("ViewConstructor")
public class ContentContainer extends FrameLayout {

	/**
	 * The view is built only from code, with its content, which is why there is no XML
	 * constructor.
	 */
	public ContentContainer(Context context, View content) {
		super(context);
		// The content always fills the container.
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
