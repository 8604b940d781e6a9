/*
 * Java view of one native quick-dial entry. Every getter except isImported forwards to
 * EngineQuickDial or NativeBridge with this object. The public constructor has the engine
 * initialize the node with the given merge attributes, while the no-argument constructor is marked
 * @JNI and does no setup. isImported alone reads a raw attribute through the inherited getString.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.EngineQuickDial;
import cz.dorvezo.libsoftphone.NativeBridge;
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
    private void construct(MergeableNodeAttributes attrs) {
        EngineQuickDial.construct(this, attrs);
    }

    @Override
    @JNI
    public QuickDialItem clone() {
        // Narrows the copy returned by MergeableXml.clone to this type.
        return (QuickDialItem) super.clone();
    }

    @JNI
    public String getLabel() {
        return EngineQuickDial.getLabel(this);
    }

    @JNI
    public String getDisplayName() {
        return EngineQuickDial.getDisplayName(this);
    }

    @JNI
    public String getUri() {
        return EngineQuickDial.getUri(this);
    }

    @JNI
    public String getFileId() {
        return EngineQuickDial.getFileId(this);
    }

    @JNI
    public String getFileExt() {
        return EngineQuickDial.getFileExt(this);
    }

    @JNI
    public String getDownloadedPortrait() {
        return NativeBridge.getDownloadedPortrait(this);
    }

    @JNI
    public String getDownloadedPortraitExt() {
        return NativeBridge.getDownloadedPortraitExt(this);
    }

    @JNI
    public String getAssociatedAccount() {
        return EngineQuickDial.getAssociatedAccount(this);
    }

    @JNI
    public boolean usesAssociatedAccountForBlf() {
        return EngineQuickDial.usesAssociatedAccountForBlf(this);
    }

    @JNI
    public boolean usesAssociatedAccountForCalls() {
        return EngineQuickDial.usesAssociatedAccountForCalls(this);
    }

    /**
     * Setup.applyTo stores the flag as Types.toString of a boolean. A missing value or one toBool
     * cannot parse gives null, which counts as false.
     */
    public boolean isImported() {
        Boolean bool = Types.toBool(getString(QuickDialContract.IMPORTED));
        return bool != null && bool;
    }

    /**
     * QuickDialMigration compares this value with an existing item's to decide which entry keeps
     * an id.
     */
    @JNI
    public int getItemPriority() {
        return EngineQuickDial.getItemPriority(this);
    }

}
