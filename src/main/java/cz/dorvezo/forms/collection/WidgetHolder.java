package cz.dorvezo.forms.collection;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.Widget;

import java.util.List;
import java.util.stream.Stream;

/**
 * Holds the child widgets of a widget: builds them from their JSON and gives their views.
 */
public interface WidgetHolder
{
	/**
	 * Told when the children, taken together, show or hide.
	 */
	interface OnVisibilityChanged
	{
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * Sets the view the children's views are in.
	 */
	void setRoot(@Nullable RootViewHandle viewHandle);

	void inflateChildren(@NonNull Context context, @Nullable Json childrenJson);

	/**
	 * The same as the other overload, for a children array that has already been taken out of its
	 * JSON.
	 */
	void inflateChildren(@NonNull Context context, @Nullable Json.Array childrenArray);

	@NonNull
	List<View> getChildrenViews(@NonNull Activity activity);

	@NonNull
	Stream<Widget> getChildrenStream();

	@NonNull
	List<Widget> getChildren();

	void setOnVisibilityChangedListener(@Nullable OnVisibilityChanged listener);

	boolean validate(Storage data);
}
