package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;

import java.util.ArrayList;

public final class QuickDialStorage extends Pointer {

    private final ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    public QuickDialStorage() {
        construct();
    }

    @JNI
    private native void construct();

    @JNI
    public native int getItemCount();

    @JNI
    public native QuickDialItem getItem(int index);

    @JNI
    public native String getItemId(int index);

    @JNI
    public native int getItemIndex(String itemId);

    @JNI
    public native QuickDialItem deleteItem(String itemId);

    @JNI
    public native void moveItem(int fromIndex, int toIndex);

    @JNI
    public native boolean mergeItem(QuickDialItem item);

    @JNI
    public native void save();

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
