/*
 * Shows child widgets as wizard steps, one at a time. A LiveData index picks the current step, and
 * an observer swaps that step's view into a frame container. Every step must have a condition.
 * When any condition changes, the wizard checks whether the current step still validates; if not,
 * it moves forward to the next step whose condition validates. A single button acts as "next" on
 * skippable steps and "cancel" otherwise. Moving past the last valid step notifies wizard
 * listeners that the wizard finished.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.condition.WizardSkippableCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.util.Types;

import java.util.List;

/**
 * This widget will present several widgets to the user each having a condition "tied to it"
 * If the widget's condition is false then the widget will be skipped and next one with
 * valid condition will be shown
 */
public class WizardWidget extends WidgetList
{
	/**
	 * Holds only listeners that implement the wizard Listener; every listener is also passed to
	 * the base class.
	 */
	private final ListenerHolder<Listener> mListeners = new ListenerHolder<>();

	/**
	 * Index into mHolder's children of the step on screen; it starts at 0.
	 */
	protected final MutableLiveData<Integer> mPosition = new MutableLiveData<>(0);
	protected Boolean mShowCancel = true;
	/**
	 * Assigned in createView. updateButton dereferences it, so position changes must only be
	 * rendered after the view exists.
	 */
	private Button mCancelView;

	public WizardWidget(Json.Dict data)
	{
		super(data);

		if (data != null)
		{
			mShowCancel = Types.asBool(data.get(Attributes.SHOW_CANCEL), true);

			// The steps are inflated before the loop so that each child's condition can be checked
			// and bound.
			inflateChildren(data.get(Attributes.STEPS));

			for (Widget child : mHolder.getChildren())
			{
				Condition condition = child.getCondition();
				if (condition == null)
					throw new IllegalArgumentException("Wizard step doesn't have condition. Cannot determine when to progress.");

				// A change in any step's condition only re-checks the current step; other steps
				// are evaluated when moving forward.
				condition.bindListener((Condition.Listener) valid -> checkAndMoveToNextCondition());
			}
		}
	}

	@Override
	protected View createView(Activity activity)
	{
		LinearLayout parentLayout = createParentLayout(activity);

		View layout = activity.getLayoutInflater().inflate(R.layout.form_wizard_container_view, parentLayout, false);

		FrameLayout container = layout.findViewById(R.id.wizard_container);
		mCancelView = layout.findViewById(R.id.wizard_button_cancel);

		// The observer is tied to the activity's lifecycle, and LiveData delivers the current
		// value once active, so the step at index 0 is rendered without an explicit call.
		mPosition.observe(activity, position -> onPositionChanged(container, activity, position));
		parentLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mHolder.getChildrenViews(activity);

		return parentLayout;
	}

	protected void onPositionChanged(FrameLayout container, Activity activity, Integer position)
	{
		List<Widget> children = mHolder.getChildren();
		// The previous step's view is removed first; otherwise the FrameLayout would stack every
		// step shown so far.
		container.removeAllViews();
		// An index outside the list throws here; the null check only covers null entries.
		Widget child = children.get(position);
		if (child == null)
			return;
		// Skippable steps turn the button into "next"; any other step shows "cancel".
		updateButton(child.getCondition() instanceof WizardSkippableCondition);
		View childView = child.getView(activity);

		container.addView(childView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	protected void updateButton(boolean showNext)
	{
		if (showNext)
		{
			mCancelView.setText(AndroidUtil.getResources().getString(R.string.next));
			mCancelView.setOnClickListener(e -> moveToNextVisible());
			mCancelView.setVisibility(View.VISIBLE);
		}
		else
		{
			mCancelView.setText(AndroidUtil.getResources().getString(android.R.string.cancel));
			mCancelView.setOnClickListener(e -> mListeners.apply(Listener::onWizardCanceled));
			// Only the cancel form can be hidden via show_cancel; the next button is always
			// visible.
			mCancelView.setVisibility(!mShowCancel ? View.GONE : View.VISIBLE);
		}
	}

	protected void moveToNextVisible()
	{
		Integer pos = mPosition.getValue();
		if (pos == null)
			return;

		List<Widget> children = mHolder.getChildren();
		// Scans forward from the step after the current one. Example: at 1 with four steps where
		// step 2 fails and step 3 validates, the position becomes 3.
		for (int i = pos + 1; i < children.size(); i++)
		{
			if (isVisible(children.get(i)))
			{
				mPosition.setValue(i);
				return;
			}
		}
		// No later step validates, so the position stays where it is and listeners are told the
		// wizard finished.
		mListeners.apply(Listener::onWizardFinished);
	}

	private void checkAndMoveToNextCondition()
	{
		Integer pos = mPosition.getValue();
		if (pos == null)
			return;

		// The wizard advances only when the step on screen has stopped validating.
		if (!isVisible(mHolder.getChildren().get(pos)))
			moveToNextVisible();
	}

	private boolean isVisible(Widget widget)
	{
		// getCondition is non-null here because the constructor rejects steps without a condition.
		return widget.getCondition().validate();
	}


	@Override
	public void bindListener(cz.dorvezo.forms.Item.Listener l)
	{
		super.bindListener(l);
		if (l instanceof WizardWidget.Listener)
			mListeners.add((WizardWidget.Listener) l);
	}

	@Override
	public void unbindListener(cz.dorvezo.forms.Item.Listener l)
	{
		super.unbindListener(l);
		if (l instanceof WizardWidget.Listener)
			mListeners.remove((WizardWidget.Listener) l);
	}

	@Override
	public void setFormController(FormController formController)
	{
		// Each step also receives the controller, because steps are held in mHolder rather than
		// bound individually.
		super.setFormController(formController);
		/*
		 * Pass the form controller on to all wizard steps as well.
		 */
		mHolder.getChildrenStream()
			.forEach(widget -> widget.setFormController(formController));
	}

	public interface Listener extends cz.dorvezo.forms.Item.Listener
	{
		void onWizardCanceled();

		void onWizardFinished();
	}

	public static class Attributes extends Widget.Attributes
	{
		public static final String STEPS = "steps";
		public static final String SHOW_CANCEL = "show_cancel";
	}
}
