/*
 * Shows the configured contact sources as a drag-sortable list split into enabled and disabled
 * entries. The widget value is a comma-separated list of enabled source values, and the source
 * definitions come from the "options" attribute, keyed by their value. A drag reorder writes the
 * new list as the value and saves it through the form controller. Tapping an enabled source that
 * names a form opens that form in PreferencesActivity. While the view's activity runs, the widget
 * listens for contact changes and refreshes its list.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.LifecycleDisposableHolder;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.settings.ContactSourceAdapter;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.HashMap;

public class ContactSourcesWidget extends cz.dorvezo.forms.widget.Item implements Listeners.OnContactsChanged {
    private static final Log LOG = Widget.createLog(ContactSourcesWidget.class);

    /**
     * One contact source option, carrying the preferences form to open for it and whether its
     * login status is shown; loadItems updates both flags each time it runs.
     */
    public static class Item extends ItemData<String> {
        private boolean mShowLoginStatus;
        private String mForm;

        public Item(String title, String description, String value, String form, boolean showLoginStatus) {
            super(title, description, value, false, true);
            this.mShowLoginStatus = showLoginStatus;
            mForm = form;
        }

        public String getForm() {
            return mForm;
        }

        public boolean isShowLoginStatus() {
            return mShowLoginStatus;
        }

        public void setShowLoginStatus(boolean showLoginStatus) {
            this.mShowLoginStatus = showLoginStatus;
        }
    }

    public static class Attributes extends cz.dorvezo.forms.widget.Item.Attributes {
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String VALUE = "value";
        public static final String FORM = "form";
        public static final String OPTIONS = "options";
    }

    /**
     * Keyed by option value, so a later option with the same value replaces an earlier one;
     * HashMap iteration order is unspecified, so loadItems does not visit sources in "options"
     * order.
     */
    private HashMap<String, Item> mContactSources = new HashMap<>();
    /**
     * Set through setFormController and used by onOrderChanged to save, so it must be set before
     * the user reorders anything.
     */
    private FormController mFormController;

    public ContactSourcesWidget(Json.Dict attributes) {
        super(LOG, attributes);
        if (attributes != null) {
            Json.Array options = Types.asArray(attributes.get(Attributes.OPTIONS));
            if (options != null) {
                for (Json json : options) {
                    Json.Dict dict = json.asDict();
                    // Options that are not dicts are skipped.
                    if (dict != null) {
                        String value = Types.toString(dict.get(Attributes.VALUE));
                        mContactSources.put(value, new Item(
                                Theme.getString(dict.get(Attributes.TITLE)),
                                Theme.getString(dict.get(Attributes.DESCRIPTION)),
                                value,
                                Types.toString(dict.get(Attributes.FORM)), false));
                    }
                }
            }
        }
    }

    @Override
    protected ItemsList<String> loadItems() {
        //Load active and inactive items
        final ItemsList.Builder<String> itemsList = new ItemsList.Builder<String>();
        //Split to individual items
        String[] values = Types.toString(getValue(), "").split(",");
        //Find active items ...
        for (Item item : mContactSources.values()) {
            // Only membership is tested here; a source is enabled exactly when its value appears
            // in the split value list.
            if (CollectionUtil.contains(values, item.getValue())){//enabled item
                itemsList.addEnabledItem((Item) item);
                item.setShowDescription(true);
                // Login status is shown only for enabled sources whose value is one of two
                // specific source values; every disabled source has it cleared.
                item.setShowLoginStatus("office365".equals(item.getValue()) || "google".equals(item.getValue()));
            } else {//disabled item
                itemsList.addDisabledItem((Item) item);
                item.setShowDescription(false);
                item.setShowLoginStatus(false);
            }
        }

        return itemsList.build();
    }


    @Override
    public void onOrderChanged(String newOrder) {
        String newValue;
        // The adapter's order string may end with a separator, for example "a,b," becomes "a,b";
        // only one trailing comma is removed.
        if (newOrder.endsWith(",")) {
            newValue = newOrder.substring(0, newOrder.length() - 1);
        } else {
            newValue = newOrder;
        }
        valueChanged(newValue);

        // Saving comes after valueChanged so the stored value holds the new order, then the items
        // are rebuilt so enabled and disabled flags match it.
        mFormController.save();
        loadItems();
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected DraggableAdapter getAdapter() {
        // Each call builds a fresh adapter wired to the drag listener, both section titles and the
        // click listener below.
        final ContactSourceAdapter adapter = new ContactSourceAdapter(AndroidUtil.getContext(),
                mDragStartListener, getTitleEnabled(), getTitleDisabled(), mItemClickedListener);
        // Drag reorders on this adapter report back to onOrderChanged.
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

    @Override
    protected android.view.View createView(Activity activity) {
        // The listener registration is disposed when the activity reaches ON_STOP, so
        // contact-change callbacks arrive only while it is started.
        LifecycleDisposableHolder.disposeOn(activity, Lifecycle.Event.ON_STOP,
                Embryo.getService(SDKListenersService.class).register(this)
        );
        return super.createView(activity);
    }

    DraggableAdapter.ItemClickedListener mItemClickedListener = new DraggableAdapter.ItemClickedListener() {
        @Override
        public void onItemPrimaryActionClicked(String item) {
            // The primary action behaves the same as the secondary one.
            onItemSecondaryActionClicked(item);
        }

        @Override
        public void onItemSecondaryActionClicked(String item) {
            Item contactSource = mContactSources.get(item);
            String[] contactSourceValues = Types.toString(getValue(), "").split(",");
            // Only enabled sources react, and only those with a non-empty form; taps on anything
            // else do nothing.
            if (CollectionUtil.contains(contactSourceValues, item)) {
                if (! TextUtils.isEmpty(contactSource.getForm())) {
                    AndroidUtil.getContext().startActivity(new Intent(AndroidUtil.getContext(), PreferencesActivity.class)
                            .putExtra("FORM_NAME", contactSource.getForm())
                            .putExtra("LABEL", contactSource.getTitle()));
                }
            }
        }
    };

    @Override
    public void onContactsChanged(ContactSource source) {
        // The list is found as the RecyclerView tagged with this widget inside the widget's view,
        // and its adapter is told to redraw every row.
        View view = getView(null);
        RecyclerView.Adapter<?> adapter = ((RecyclerView)view.findViewWithTag(this)).getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setFormController(FormController formController) {
        super.setFormController(formController);
        // Kept separately so onOrderChanged can save the form.
        mFormController = formController;
    }
}
