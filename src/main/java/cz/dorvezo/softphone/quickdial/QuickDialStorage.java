package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;

import java.util.ArrayList;

public final class QuickDialStorage extends Pointer {

    private final ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    /** the quick dial items the SDK keeps, in their order */
    private static final ArrayList<QuickDialItem> sItems = new ArrayList<>();

    public QuickDialStorage() {
        construct();
    }

    @JNI
    private void construct() {
        // the items live in sItems, shared by every storage object
    }

    @JNI
    public int getItemCount() {
        synchronized (sItems) {
            return sItems.size();
        }
    }

    @JNI
    public QuickDialItem getItem(int index) {
        synchronized (sItems) {
            return sItems.get(index).clone();
        }
    }

    @JNI
    public String getItemId(int index) {
        synchronized (sItems) {
            return sItems.get(index).getId();
        }
    }

    @JNI
    public int getItemIndex(String itemId) {
        synchronized (sItems) {
            for (int i = 0; i < sItems.size(); i++)
                if (sItems.get(i).getId().equals(itemId))
                    return i;
            return -1;
        }
    }

    @JNI
    public QuickDialItem deleteItem(String itemId) {
        synchronized (sItems) {
            final int index = getItemIndex(itemId);
            return index == -1 ? null : sItems.remove(index);
        }
    }

    @JNI
    public void moveItem(int fromIndex, int toIndex) {
        synchronized (sItems) {
            sItems.add(toIndex, sItems.remove(fromIndex));
        }
    }

    @JNI
    public boolean mergeItem(QuickDialItem item) {
        synchronized (sItems) {
            final int index = getItemIndex(item.getId());
            if (index == -1)
                sItems.add(item.clone());
            else
                sItems.set(index, item.clone());
        }
        return true;
    }

    @JNI
    public void save() {
        // the items are kept in memory; those who watch them learn of the change
        onStorageChanged();
    }

    public QuickDialItem getItem(String itemId) {
        final int i = getItemIndex(itemId);
        if (i == -1) return null;
        else return getItem(i);
    }

    @JNI
    public void onStorageChanged() {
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
