/*
 * Holds child widgets built from the "children" array by a HidingWidgetHolder and stacks their
 * views in a vertical layout. Refresh, load, save, validate, listener collection and binding, and
 * the form controller are all passed on to the children through the holder. That lets the list act
 * as one widget within the form. A missing "children" entry is replaced by an empty array before
 * the children are built.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.collection.HidingWidgetHolder;
import cz.dorvezo.forms.collection.RootViewHandle;
import cz.dorvezo.forms.collection.WidgetHolder;
import cz.dorvezo.forms.storage.Storage;

import java.util.List;
import java.util.Set;

/**
 * A column of child widgets ({@code "children"}).
 */
public class WidgetList extends Widget
{
	public static class Attributes extends Widget.Attributes
	{
		/**
		 * TYPE: Array: Widget
		 */
		public static final String CHILDREN = "children";
	}

	/**
	 * Owns the children and their views; it is protected so subclasses work on the same holder.
	 */
	protected final WidgetHolder mHolder = new HidingWidgetHolder();

	public WidgetList(@Nullable Json.Dict data)
	{
		super(data);
		Json children = data == null ? null : data.get(Attributes.CHILDREN);
		// A missing "children" entry becomes an empty array, so the holder always gets a Json and
		// the list ends up empty rather than failing.
		inflateChildren(children != null ? children : new Json(new Json.Array()));
	}

	protected void inflateChildren(@Nullable Json children)
	{
		mHolder.inflateChildren(this, children);
	}

	public List<Widget> getChildren()
	{
		return mHolder.getChildren();
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		addChildViews(activity, layout);
		return layout;
	}

	protected void addChildViews(Activity activity, LinearLayout layout)
	{
		// The holder is given the layout as its root before any child view is asked for.
		mHolder.setRoot(new RootViewHandle(layout, this));
		for (View child : mHolder.getChildrenViews(activity))
		{
			layout.addView(child);
		}
	}

	@Override
	public void refreshWidget()
	{
		mHolder.getChildrenStream().forEach(Widget::refreshWidget);
	}

	@Override
	public void load(Storage storage)
	{
		mHolder.getChildrenStream().forEach(child -> child.load(storage));
	}

	@Override
	public void save(Storage storage)
	{
		mHolder.getChildrenStream().forEach(child -> child.save(storage));
	}

	@Override
	public boolean validate(Storage storage)
	{
		// Whether the list can be saved is left wholly to the holder.
		return mHolder.validate(storage);
	}

	@Override
	public void collectListeners(Set<BindingListener> acceptor)
	{
		// The list's own condition is added first, then each child's listeners, so conditions at
		// every level of nesting reach the acceptor.
		super.collectListeners(acceptor);
		mHolder.getChildrenStream().forEach(child -> child.collectListeners(acceptor));
	}

	@Override
	public void bindListeners(Set<BindingListener> acceptor)
	{
		super.bindListeners(acceptor);
		mHolder.getChildrenStream().forEach(child -> child.bindListeners(acceptor));
	}

	@Override
	public void setFormController(FormController controller)
	{
		super.setFormController(controller);
		// Each child gets the same controller, and nested lists pass it on to their own children
		// in turn.
		mHolder.getChildrenStream().forEach(child -> child.setFormController(controller));
	}
}
