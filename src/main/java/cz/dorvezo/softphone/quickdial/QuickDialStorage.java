/*
 * Java handle for the native quick-dial list. Lookup by index or id, deletion, reordering, merging
 * and saving all forward to EngineQuickDial. It also keeps a Java-side list of change listeners,
 * and onStorageChanged, marked @JNI, notifies each one in registration order.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.EngineQuickDial;

import java.util.ArrayList;

public final class QuickDialStorage extends Pointer {

    /**
     * A callback registered twice is notified twice, and unRegisterCallback removes only the first
     * occurrence.
     */
    private final ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    public QuickDialStorage() {
        construct();
    }

    @JNI
    private void construct() {
    }

    @JNI
    public int getItemCount() {
        return EngineQuickDial.getItemCount();
    }

    @JNI
    public QuickDialItem getItem(int index) {
        return EngineQuickDial.getItem(index);
    }

    @JNI
    public String getItemId(int index) {
        return EngineQuickDial.getItemId(index);
    }

    @JNI
    public int getItemIndex(String itemId) {
        return EngineQuickDial.getItemIndex(itemId);
    }

    @JNI
    public QuickDialItem deleteItem(String itemId) {
        return EngineQuickDial.deleteItem(itemId);
    }

    @JNI
    public void moveItem(int fromIndex, int toIndex) {
        EngineQuickDial.moveItem(fromIndex, toIndex);
    }

    @JNI
    public boolean mergeItem(QuickDialItem item) {
        return EngineQuickDial.mergeItem(item);
    }

    @JNI
    public void save() {
        EngineQuickDial.save(this);
    }

    /**
     * An index of -1 from getItemIndex means no item has that id, so null is returned.
     */
    public QuickDialItem getItem(String itemId) {
        final int i = getItemIndex(itemId);
        if (i == -1) return null;
        else return getItem(i);
    }

    @JNI
    public void onStorageChanged() {
        // Callbacks run on the thread that invokes this method. Registering or unregistering
        // during notification modifies the list mid-iteration, which throws
        // ConcurrentModificationException.
        for (ChangeCallback cb : mChangeCallbacks)
            cb.onStorageChanged();
    }

    public void registerCallback(ChangeCallback callback) {
        mChangeCallbacks.add(callback);
    }

    public void unRegisterCallback(ChangeCallback callback) {
        mChangeCallbacks.remove(callback);
    }

    public interface ChangeCallback {
        void onStorageChanged();
    }

}
