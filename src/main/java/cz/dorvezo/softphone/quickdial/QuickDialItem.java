package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.Types;

public class QuickDialItem extends MergeableXml {

    public QuickDialItem(MergeableNodeAttributes attrs) {
        construct(attrs);
    }

    @JNI
    protected QuickDialItem() {

    }

    @JNI
    private native void construct(MergeableNodeAttributes attrs);

    @Override
    @JNI
    public native QuickDialItem clone();

    @JNI
    public native String getLabel();

    @JNI
    public native String getDisplayName();

    @JNI
    public native String getUri();

    @JNI
    public native String getFileId();

    @JNI
    public native String getFileExt();

    @JNI
    public native String getDownloadedPortrait();

    @JNI
    public native String getDownloadedPortraitExt();

    @JNI
    public native String getAssociatedAccount();

    @JNI
    public native boolean usesAssociatedAccountForBlf();

    @JNI
    public native boolean usesAssociatedAccountForCalls();

    public boolean isImported() {
        Boolean bool = Types.toBool(getString(QuickDialContract.IMPORTED));
        return bool != null && bool;
    }

    @JNI
    public native int getItemPriority();

}
