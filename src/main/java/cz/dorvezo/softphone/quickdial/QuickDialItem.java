package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.Types;

import java.util.Arrays;

public class QuickDialItem extends MergeableXml {

    public QuickDialItem(MergeableNodeAttributes attrs) {
        construct(attrs);
    }

    @JNI
    protected QuickDialItem() {

    }

    @JNI
    private void construct(MergeableNodeAttributes attrs) {
        mergeValue(QuickDialContract.URI, "", attrs);
        mergeValue(QuickDialContract.DISPLAY_NAME, "", attrs);
    }

    @Override
    @JNI
    public QuickDialItem clone() {
        return (QuickDialItem) super.clone();
    }

    @JNI
    public String getLabel() {
        return getString(QuickDialContract.LABEL);
    }

    @JNI
    public String getDisplayName() {
        return getString(QuickDialContract.DISPLAY_NAME);
    }

    @JNI
    public String getUri() {
        return getString(QuickDialContract.URI);
    }

    @JNI
    public String getFileId() {
        return getString(QuickDialContract.PORTRAIT);
    }

    @JNI
    public String getFileExt() {
        return getString(QuickDialContract.PORTRAIT_EXT);
    }

    @JNI
    public String getDownloadedPortrait() {
        return getString("downloadedPortrait");
    }

    @JNI
    public String getDownloadedPortraitExt() {
        return getString("downloadedPortraitExt");
    }

    @JNI
    public String getAssociatedAccount() {
        return getString(QuickDialContract.ASSOCIATED_ACCOUNT);
    }

    @JNI
    public boolean usesAssociatedAccountForBlf() {
        // the item's lamp is on while the engine watches its address for the quick dial
        return !getUri().isEmpty() && Arrays.asList(BlfHelpers.getAllBlfUris(BlfHelpers.QuickDial)).contains(getUri());
    }

    @JNI
    public boolean usesAssociatedAccountForCalls() {
        Boolean bool = Types.toBool(getString(QuickDialContract.USES_ASSOCIATED_ACCOUNT_FOR_CALLS));
        return bool != null && bool;
    }

    public boolean isImported() {
        Boolean bool = Types.toBool(getString(QuickDialContract.IMPORTED));
        return bool != null && bool;
    }

    @JNI
    public int getItemPriority() {
        // items take the order of the storage unless they say otherwise
        final String priority = getString("priority");
        return priority.isEmpty() ? 0 : Integer.parseInt(priority.trim());
    }

}
