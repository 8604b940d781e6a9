package cz.dorvezo.actionbutton;

import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.libsoftphone.network.Network;

import java.io.File;

/**
 * An action that can be triggered from action button
 */
public class ActionButtonItem extends MergeableXml
{
    public static final String ACTION_VALUE_ANSWER = "answer";
    public static final String ACTION_VALUE_REJECT = "reject";
    public static final String ACTION_VALUE_HANGUP = "hangup";

    WebServiceResponseCallback callback = response -> {};

    public ActionButtonItem(MergeableNodeAttributes attrs)
    {
        construct(attrs);
    }

    /** Used from native code */
    @JNI
    protected ActionButtonItem() {}

    /**
     * @return A human-readable name
     */
    @JNI
    public native String getDisplayName();

    /**
     * @return Action of this button
     */
    @JNI
    public native Action getAction();

    /**
     * @return URI of this button
     */
    @JNI
    public native String getUri();

    /**
     * @return ID of this button
     */
    @Override
    @JNI
    public native String getId();

    /**
     * Returns a color of the button for the given style
     */
    @JNI
    public native String getBackgroundColor(Style style);

    /**
     * Returns a color of the text for the given style
     */
    @JNI
    public native String getTextColor(Style style);

    /**
     * @return true if all conditions of the button hold for the current network and this call state, false otherwise
     */
    public boolean canShowActionItem(Call.State callState)
    {
        boolean canShow = true;
        Condition[] conditions = getConditions();
        for (Condition condition : conditions) {
            switch (condition.type) {
            case NetworkType:
                Network network = Instance.Network.get();

                canShow &= (Network.Wifi.name().equalsIgnoreCase(condition.value) ? network == Network.Wifi :
                    Network.Cellular.name().equalsIgnoreCase(condition.value) ? network == Network.Cellular :
                        "any".equalsIgnoreCase(condition.value) ? (network == Network.Wifi || network == Network.Cellular) : network == Network.None);
                break;
            case CallState:
                boolean checkState = false;
                String[] states = condition.value.split(",");
                if (states.length == 0) {
                    checkState = true;
                } else {
                    for (String state : states) {
                        if (callState.name().equals(state)) {
                            checkState = true;
                            break;
                        }
                    }
                }
                canShow &= checkState;
                break;
            default:
                break;
            }
        }
        return canShow;
    }

    @JNI
    private native void construct(MergeableNodeAttributes attrs);

    /**
     * @return conditions which have to be true to display this button
     */
    @JNI
    public native Condition[] getConditions();

    /**
     * @return Icon drawable file, or null if there is no downloaded portrait
     */
    public File getDrawableFile() {
        if (TextUtils.isEmpty(getDownloadedPortrait())) return null;

        return GuiContext.instance().pathFromId(getDownloadedPortrait(), getDownloadedPortraitExt());
    }

    @JNI
    public native String getDownloadedPortrait();
    @JNI
    public native String getDownloadedPortraitExt();

    @Override
    @JNI
    public native ActionButtonItem clone();

    @JNI
    public native boolean startWebService(WebServiceResponseCallback callback);
    public boolean startWebService() {
        return startWebService(callback);
    }

}
