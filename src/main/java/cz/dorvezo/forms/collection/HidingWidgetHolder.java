/*
 * Builds child widgets from a JSON array and turns them into a flat list of views, placing
 * dividers around titled group widgets. It listens to every child's condition, so a condition
 * change shows or hides each child's view and reports whether any child is still visible.
 * Visibility changes only reach the screen after setRoot has supplied a handle that maps widgets
 * to their views. That same result also goes to the parent's visibility and to an optional
 * listener.
 */
package cz.dorvezo.forms.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.GroupWidget;
import cz.dorvezo.forms.widget.Item;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class HidingWidgetHolder implements WidgetHolder, Condition.Listener
{
	private static final Log LOG = Item.createLog(HidingWidgetHolder.class);

	@Nullable
	private List<Widget> mChildren = null;

	@Nullable
	private RootViewHandle mRootViewHandle = null;

	@Nullable
	private OnVisibilityChanged mOnVisibilityChanged;

	@Override
	public void setRoot(@Nullable RootViewHandle viewHandle)
	{
		mRootViewHandle = viewHandle;
	}

	@Override
	public void inflateChildren(@NonNull Context context, @Nullable Json childrenJson)
	{
		Json.Array childrenArray = Types.asArray(childrenJson);
		if (childrenArray == null)
		{
			LOG.warning("Invalid JSON type: %s", Types.getType(childrenJson));
			mChildren = new ArrayList<>();
			return;
		}
		inflateChildren(context, childrenArray);
	}

	@Override
	public void inflateChildren(@NonNull Context context, @Nullable Json.Array childrenArray)
	{
		// Replaces any earlier children. Widgets that fail to inflate are dropped, and every kept
		// widget that has a condition is bound to this holder so onConditionChanged fires.
		mChildren = new ArrayList<>(childrenArray.size());
		for (Json childJson : childrenArray)
		{
			Widget childWidget = Widget.inflate(context, childJson);
			if (childWidget != null)
			{
				if (childWidget.getCondition() != null)
				{
					childWidget.getCondition().bindListener(this);
				}
				mChildren.add(childWidget);
			}
		}
	}

	@Override
	@NonNull
	public List<View> getChildrenViews(@NonNull Activity activity)
	{
		ArrayList<View> viewList = new ArrayList<>(mChildren.size());
		// Children whose view is null are skipped and do not change this value, so no divider is
		// added for them.
		int lastViewKind = 0;    // 0 - no view, 1 - ordinary view, 2 - separated view

		for (Widget child : mChildren)
		{
			View childView = child.getView(activity);

			if (childView == null)
			{
				LOG.error("Failed to inflate view for %s", child);
				continue;
			}

			boolean renderSeparated = (child instanceof GroupWidget && child.getTitle() != null);
			if (renderSeparated)
			{
				if (lastViewKind > 0)
				{
					viewList.add(createDivider(activity, child));
				}
				viewList.add(childView);
				lastViewKind = 2;
			}
			else
			{
				if (lastViewKind == 2)
				{
					viewList.add(createDivider(activity, child));
				}
				viewList.add(childView);
				lastViewKind = 1;
			}
		}

		return viewList;
	}

	@NonNull
	protected View createDivider(@NonNull Activity activity, @NonNull Object tag)
	{
		int height = AndroidUtil.getDimension(R.dimen.divider_height);

		View divider = new View(activity, null, R.attr.settingsDividerStyle);
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		divider.setTag(tag);
		return divider;
	}

	@Override
	@NonNull
	public Stream<Widget> getChildrenStream()
	{
		return mChildren.stream();
	}

	@Override
	@NonNull
	public List<Widget> getChildren()
	{
		return mChildren;
	}

	@Override
	public void setOnVisibilityChangedListener(@Nullable OnVisibilityChanged listener)
	{
		mOnVisibilityChanged = listener;
	}

	@Override
	public boolean validate(Storage data)
	{
		// The non-short-circuit &= validates every child, even after one has failed.
		boolean holderValid = true;
		for (Widget widget : getChildren())
		{
			holderValid &= widget.validate(data);
		}
		return holderValid;
	}

	private boolean shouldShowWidget(@NonNull Widget widget)
	{
		Condition condition = widget.getCondition();
		if (condition == null)
		{
			return true;
		}
		return condition.validate();
	}

	@Override
	public void onConditionChanged(boolean visible)
	{
		if (mRootViewHandle == null)
		{
			// Do nothing if root view is not set (setRoot needs to be called before each inflate).
			return;
		}
		boolean anyVisible = false;
		for (Widget widget : mChildren)
		{
			boolean childVisible = shouldShowWidget(widget);
			anyVisible |= childVisible;
			// A child with no view in the root is skipped, but it still counts toward anyVisible.
			View childView = mRootViewHandle.getChildWidget(widget);
			if (childView != null)
			{
				childView.setVisibility(childVisible ? View.VISIBLE : View.GONE);
			}
		}
		// The root is hidden only when no child is visible.
		mRootViewHandle.changeRootVisiblity(anyVisible);
		if (mOnVisibilityChanged != null)
		{
			mOnVisibilityChanged.onVisibilityChanged(anyVisible);
		}
	}
}
