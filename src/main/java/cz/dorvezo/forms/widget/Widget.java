package cz.dorvezo.forms.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A part of a form's screen, built by {@link #inflate(Context, Json)} from its JSON by its
 * {@code "type"}. It has a title, a description, a value, and an optional condition that tells
 * when it shows.
 */
public abstract class Widget extends cz.dorvezo.forms.Item
{
	private static final Log LOG = createLog(Widget.class);

	/**
	 * The widget classes of this package by the {@code "type"} of their JSON; named, so that a
	 * widget that can't be had leaves only its own type unknown
	 */
	private static final Map<String, String> TYPES = new HashMap<>();

	/**
	 * Keys are the "type" strings of the JSON. Values are simple class names in this package.
	 */
	static
	{
		TYPES.put("group", "GroupWidget");
		TYPES.put("list", "WidgetList");
		TYPES.put("button", "ButtonWidget");
		TYPES.put("select", "SelectWidget");
		TYPES.put("radio", "RadioWidget");
		TYPES.put("option", "RadioOptionWidget");
		TYPES.put("permission", "PermissionWidget");
		TYPES.put("permissionOem", "PermissionOemWidget");
		TYPES.put("filePicker", "FilePickerWidget");
		TYPES.put("recordingStorage", "RecordingStorageWidget");
		TYPES.put("securityOption", "SecurityOptionWidget");
		TYPES.put("contactSources", "ContactSourcesWidget");
		TYPES.put("pushTest", "PushTestWidget");
		TYPES.put("wizard", "WizardWidget");
	}

	public static class Attributes extends cz.dorvezo.forms.Item.Attributes
	{
		/**
		 * TYPE: String (optional, may be "@name" of a string)
		 */
		public static final String TITLE = "title";
		/**
		 * TYPE: String (optional, may be "@name" of a string)
		 */
		public static final String DESCRIPTION = "description";
		/**
		 * When the widget shows.
		 * <p>
		 * TYPE: Condition (optional)
		 */
		public static final String CONDITION = "condition";
	}

	/**
	 * Hears of the changes of a widget's value.
	 */
	public interface OnValueChangedListener extends cz.dorvezo.forms.Item.Listener
	{
		default void onValueChanged(Object newValue)
		{
		}

		/**
		 * @return false to discard the change
		 */
		default boolean onBeforeValueChanged(Object oldValue, Object newValue)
		{
			return true;
		}
	}

	protected final Log mLog;
	@Nullable
	protected String mTitle;
	@Nullable
	protected String mDescription;
	@Nullable
	private final Condition mCondition;
	@Nullable
	private Object mValue;
	@Nullable
	private View mView;
	@Nullable
	private FormController mFormController;
	private boolean mPosting;

	public Widget(@Nullable Json.Dict params)
	{
		this(LOG, params);
	}

	protected Widget(Log log, @Nullable Json.Dict params)
	{
		mLog = log;
		mTitle = params == null ? null : Theme.getString(params.get(Attributes.TITLE));
		mDescription = params == null ? null : Theme.getString(params.get(Attributes.DESCRIPTION));
		mCondition = params == null ? null : Condition.inflate(params.get(Attributes.CONDITION));
	}

	/**
	 * @return the widget the JSON describes, or null when it describes none
	 */
	@Nullable
	public static Widget inflate(Context context, @Nullable Json json)
	{
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null)
		{
			// Covers a null json and JSON that isn't an object.
			LOG.error("Invalid widget JSON: %s", json);
			return null;
		}
		String type = Types.getString(dict.get(Attributes.TYPE));
		// A missing or unlisted type gives null here and is logged.
		String name = TYPES.get(type);
		if (name == null)
		{
			LOG.error("Unknown widget type %s", type);
			return null;
		}
		try
		{
			// The class needs a public constructor taking only a Json.Dict, because getConstructor
			// finds no other.
			return Class.forName(Widget.class.getPackage().getName() + "." + name).asSubclass(Widget.class)
					.getConstructor(Json.Dict.class).newInstance(dict);
		}
		catch (ReflectiveOperationException e)
		{
			// When the constructor itself throws, the log shows that cause rather than the
			// reflective wrapper.
			LOG.error("Cannot create widget %s: %s", type, e.getCause() != null ? e.getCause() : e);
			return null;
		}
	}

	@Nullable
	public String getTitle()
	{
		return mTitle;
	}

	@Nullable
	public Condition getCondition()
	{
		return mCondition;
	}

	// ---- view

	/**
	 * @return the widget's view, made on the first call; with a null activity, the one made before
	 */
	@Nullable
	public View getView(@Nullable Activity activity)
	{
		// With a null activity nothing is made, so a widget not yet shown returns null.
		if (mView == null && activity != null)
		{
			mView = createView(activity);
			// The condition is checked only here. Later changes in visibility must go through
			// showView.
			if (mView != null && mCondition != null && !mCondition.validate())
			{
				mView.setVisibility(View.GONE);
			}
		}
		return mView;
	}

	@Nullable
	protected abstract View createView(Activity activity);

	public boolean viewCreated()
	{
		return mView != null;
	}

	public void showView(boolean show)
	{
		if (mView != null)
		{
			mView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Brings the view in line with what it shows, e.g. after the user came back to the screen.
	 */
	public void refreshWidget()
	{
	}

	protected LinearLayout createParentLayout(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		// The same dimension pads all four sides.
		int padding = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
		layout.setPadding(padding, padding, padding, padding);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	/**
	 * @return a view of the title, or null when the widget has none
	 */
	@Nullable
	protected View createTitleView(Context context)
	{
		if (mTitle == null)
		{
			return null;
		}
		TextView view = ViewUtil.API.createTextView(context, R.attr.settingsTitleTextStyle);
		view.setId(View.generateViewId());
		view.setText(mTitle);
		return view;
	}

	/**
	 * @return a view of the description, or null when the widget has none
	 */
	@Nullable
	protected View createDescriptionView(Context context)
	{
		if (mDescription == null)
		{
			return null;
		}
		TextView view = new TextView(context);
		view.setId(View.generateViewId());
		view.setText(mDescription);
		return view;
	}

	// ---- value

	@Nullable
	public Object getValue()
	{
		return mValue;
	}

	/**
	 * Takes a new value: the listeners may discard it first, then hear of it.
	 */
	protected void valueChanged(Object newValue)
	{
		// Captured first so the listeners see both the old and the new value.
		Object oldValue = mValue;
		// While posting, the veto is skipped. All listeners must agree for a user change to be
		// kept. No equality check is made, so setting the same value notifies the listeners again.
		if (!mPosting && !allListeners(OnValueChangedListener.class, l -> l.onBeforeValueChanged(oldValue, newValue)))
		{
			return;
		}
		// Stored before the listeners are told, so getValue already returns the new value inside
		// onValueChanged.
		mValue = newValue;
		forEachListener(OnValueChangedListener.class, l -> l.onValueChanged(newValue));
	}

	/**
	 * Sets the value from the code (not from the user): no listener can discard it.
	 */
	protected void setValue(Object value)
	{
		// The flag is cleared in finally, so a throwing listener can't leave later user changes
		// unvetoable.
		mPosting = true;
		try
		{
			valueChanged(value);
		}
		finally
		{
			mPosting = false;
		}
	}

	public void load(Storage storage)
	{
	}

	public void save(Storage storage)
	{
	}

	/**
	 * @return whether the value can be saved
	 */
	public boolean validate(Storage storage)
	{
		return true;
	}

	// ---- form

	@Override
	public void collectListeners(Set<BindingListener> acceptor)
	{
		// Hands the condition on so the form binds it like any other listener.
		if (mCondition != null)
		{
			acceptor.add(mCondition);
		}
	}

	public void setFormController(FormController controller)
	{
		mFormController = controller;
	}
}
