/*
 * Groups radio options so that at most one is checked at a time. The constructor inflates option
 * children from the JSON options array and connects each option's press to onButtonPressed. Both
 * presses and string values passed to valueChanged set mSelected, and the LiveData observer
 * registered in createView passes the selection to switchTo, which unchecks every option and then
 * checks the chosen one. Loading, listener binding, the form controller and validation are
 * forwarded to every child after the widget itself.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.collection.HidingWidgetHolder;
import cz.dorvezo.forms.collection.RootViewHandle;
import cz.dorvezo.forms.collection.WidgetHolder;
import cz.dorvezo.forms.storage.Storage;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Radio button widget that groups multiple {@link RadioOptionWidget} while guaranteeing that only one can be selected
 * at a single time.
 * <p>
 * Adds the structure of {@link RadioOptionWidget} to the {@link KeyedWidget} enabling a selection of one from a group.
 * When used together with Forms it allows easy use of conditionals to hide and show parts of the UI.
 *
 * @see RadioOptionWidget
 * @see KeyedWidget
 * @see Widget
 */
public class RadioWidget extends KeyedWidget
{
	public static class Attributes extends KeyedWidget.Attributes
	{
		/**
		 * The available options.
		 * <p>
		 * TYPE: Array: {@link cz.dorvezo.forms.widget.RadioOptionWidget}
		 */
		public static final String OPTIONS = "options";
	}

	private static final Log LOG = Widget.createLog(RadioWidget.class);

	/**
	 * Children that are not RadioOptionWidget are still loaded, bound and validated, but they are
	 * not treated as selectable options.
	 */
	protected WidgetHolder mHolder;

	public RadioWidget(Json.Dict params)
	{
		super(LOG, params);
		mHolder = new HidingWidgetHolder();

		// With null params there are no options or press listeners, so option lookups find
		// nothing.
		if (params == null)
		{
			return;
		}

		mHolder.inflateChildren(this, params.get(Attributes.OPTIONS));
		attachButtonListeners();
	}

	@Override
	protected void valueChanged(Object newValue)
	{
		super.valueChanged(newValue);
		if (newValue instanceof String)
		{
			// An unmatched value gives null, and through switchTo that unchecks all options.
			mSelected.setValue(findOption((String) newValue));
		}
	}

	protected RadioOptionWidget findOption(String value)
	{
		// Returns the first option with an equal value whose condition is absent or currently
		// validates, so options hidden by their condition are skipped.
		return getRadioOptions().stream().filter((opt) -> value.equals(opt.getValue())).filter((opt) -> opt.getCondition() == null || opt.getCondition().validate()).findFirst().orElse(null);
	}

	protected List<RadioOptionWidget> getRadioOptions()
	{
		// Rebuilt from the holder's current children on every call.
		return mHolder.getChildrenStream()
				.filter(RadioOptionWidget.class::isInstance)
				.map(RadioOptionWidget.class::cast)
				.collect(Collectors.toList());
	}

	protected void attachButtonListeners()
	{
		getRadioOptions().stream().forEach((opt) -> opt.setOnButtonPressed(() -> onButtonPressed(opt)));
	}

	/**
	 * Options without a value are ignored. valueChanged runs only when the value differs, so
	 * repeated presses do not notify again, but mSelected is still set so the check marks are
	 * reapplied.
	 */
	protected void onButtonPressed(RadioOptionWidget opt)
	{
		String optionValue = opt.getValue();
		if (optionValue == null)
		{
			return;
		}

		if (!optionValue.equals(this.getValue()))
		{
			valueChanged(optionValue);
		}
		mSelected.setValue(opt);
	}

	protected void switchTo(RadioOptionWidget option)
	{
		unselectAll();

		if (option == null)
		{
			return;
		}
		option.setChecked(true);
	}

	protected void unselectAll()
	{
		getRadioOptions().stream().forEach((opt) -> opt.setChecked(false));
	}

	/**
	 * A value set before createView is kept, and LiveData delivers the latest value once the
	 * observer becomes active.
	 */
	protected final MutableLiveData<RadioOptionWidget> mSelected = new MutableLiveData<>();

	@Override
	public void load(Storage storage)
	{
		super.load(storage);
		mHolder.getChildrenStream().forEach((child) -> child.load(storage));
	}

	@Override
	protected View createView(Activity context)
	{
		LinearLayout parentLayout = createParentLayout(context);
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		mHolder.setRoot(new RootViewHandle(parentLayout, this));
		for (View child : mHolder.getChildrenViews(context))
		{
			parentLayout.addView(child);
		}

		// Tied to the activity's lifecycle, so updates reach switchTo only while that activity is
		// active.
		mSelected.observe(context, this::switchTo);

		return parentLayout;
	}

	@Override
	public void collectListeners(Set<cz.dorvezo.forms.Item.BindingListener> acceptor)
	{
		super.collectListeners(acceptor);
		mHolder.getChildrenStream().forEach((child) -> child.collectListeners(acceptor));
	}

	@Override
	public void bindListeners(Set<cz.dorvezo.forms.Item.BindingListener> acceptor)
	{
		super.bindListeners(acceptor);
		mHolder.getChildrenStream().forEach((child) -> child.bindListeners(acceptor));
	}

	@Override
	public void bindListener(cz.dorvezo.forms.Item.Listener listener)
	{
		super.bindListener(listener);
		mHolder.getChildrenStream().forEach((child) -> child.bindListener(listener));
	}

	@Override
	public void unbindListener(cz.dorvezo.forms.Item.Listener listener)
	{
		super.unbindListener(listener);
		mHolder.getChildrenStream().forEach((child) -> child.unbindListener(listener));
	}

	@Override
	public void setFormController(FormController controller)
	{
		super.setFormController(controller);
		mHolder.getChildrenStream().forEach((child) -> child.setFormController(controller));
	}

	@Override
	public boolean validate(Storage storage)
	{
		// Because the check short-circuits, children are validated only when the widget itself
		// passes validation.
		return super.validate(storage) && mHolder.validate(storage);
	}
}
