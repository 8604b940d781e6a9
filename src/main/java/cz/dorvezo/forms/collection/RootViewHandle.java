package cz.dorvezo.forms.collection;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.widget.Widget;

/**
 * The view that holds the children's views of a widget (its owner).
 */
public class RootViewHandle
{
	private final View mParent;
	private final Widget mOwner;

	public RootViewHandle(@NonNull View parent, @NonNull Widget owner)
	{
		mParent = parent;
		mOwner = owner;
	}

	/**
	 * @return the view of the child, or null when it has none yet
	 */
	@Nullable
	public View getChildWidget(@NonNull Widget child)
	{
		// Gives null, rather than calling getView, for a child whose view has not been made.
		return child.viewCreated() ? child.getView(null) : null;
	}

	/**
	 * Shows the parent view when a child shows, unless the owner's own condition hides it.
	 */
	public void changeRootVisiblity(boolean visible)
	{
		Condition condition = mOwner.getCondition();
		// An owner without a condition counts as visible. For example, a visible child under an
		// owner whose condition fails still leaves the parent GONE.
		boolean ownerVisible = condition == null || condition.validate();
		mParent.setVisibility(visible && ownerVisible ? View.VISIBLE : View.GONE);
	}
}
