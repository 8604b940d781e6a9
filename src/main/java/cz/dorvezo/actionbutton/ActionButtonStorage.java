package cz.dorvezo.actionbutton;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * The action buttons the SDK keeps: those the provisioning brings, in its order.
 */
public final class ActionButtonStorage {

    private final List<ActionButtonItem> mItems = new ArrayList<>();

    public ActionButtonStorage() {
        // The list is filled once here and nothing shown adds to it later.
        construct();
    }

    /**
     * Takes the provisioned buttons: each {@code actionButton} element, its child elements the
     * button's values.
     */
    @JNI
    private void construct() {
        // One attributes object serves every button and value, so all of them count as coming from
        // provisioning.
        final MergeableNodeAttributes provisioning = new MergeableNodeAttributes(MergeableNodeAttributes.ORIGIN_PROVISIONING);
        for (Xml button : NativeBridge.actionButtons()) {
            final ActionButtonItem item = new ActionButtonItem(provisioning);
            for (Xml value : button.getChildren())
                item.mergeValue(value.getName(), button.getChildValue(value.getName()), provisioning);
            mItems.add(item);
        }
    }

    @JNI
    public int getItemCount() {
        return mItems.size();
    }

    @JNI
    public ActionButtonItem getItem(int index) {
        // A clone goes out instead of the stored item; an index outside 0 to getItemCount() - 1
        // throws.
        return mItems.get(index).clone();
    }
}
