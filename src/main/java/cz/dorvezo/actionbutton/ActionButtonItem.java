package cz.dorvezo.actionbutton;

import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.EngineActionButtons;
import cz.dorvezo.libsoftphone.NativeBridge;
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

    /**
     * Used by the no-argument startWebService; it discards the response.
     */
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
    public String getDisplayName() {
        return EngineActionButtons.getDisplayName(this);
    }

    /**
     * @return Action of this button
     */
    @JNI
    public Action getAction() {
        return EngineActionButtons.getAction(this);
    }

    /**
     * @return URI of this button
     */
    @JNI
    public String getUri() {
        return EngineActionButtons.getUri(this);
    }

    /**
     * @return ID of this button
     */
    @Override
    @JNI
    public String getId() {
        return super.getId();
    }

    /**
     * Returns a color of the button for the given style
     */
    @JNI
    public String getBackgroundColor(Style style) {
        return EngineActionButtons.getBackgroundColor(this, style);
    }

    /**
     * Returns a color of the text for the given style
     */
    @JNI
    public String getTextColor(Style style) {
        return EngineActionButtons.getTextColor(this, style);
    }

    /**
     * @return true if all conditions of the button hold for the current network and this call state, false otherwise
     */
    public boolean canShowActionItem(Call.State callState)
    {
        // Starts true, so a button with no conditions is shown; each condition is ANDed in and all
        // must hold.
        boolean canShow = true;
        Condition[] conditions = getConditions();
        for (Condition condition : conditions) {
            switch (condition.type) {
            case NetworkType:
                Network network = Instance.Network.get();

                // Wifi and Cellular match case-insensitively and "any" accepts either; every other
                // value, unknown ones included, passes only when the network is None.
                canShow &= (Network.Wifi.name().equalsIgnoreCase(condition.value) ? network == Network.Wifi :
                    Network.Cellular.name().equalsIgnoreCase(condition.value) ? network == Network.Cellular :
                        "any".equalsIgnoreCase(condition.value) ? (network == Network.Wifi || network == Network.Cellular) : network == Network.None);
                break;
            case CallState:
                boolean checkState = false;
                // split drops trailing empty strings, so only a value made purely of commas gives
                // length 0 and passes; an empty value yields one empty token that matches no
                // state.
                String[] states = condition.value.split(",");
                if (states.length == 0) {
                    checkState = true;
                } else {
                    for (String state : states) {
                        // Matching is case-sensitive against the enum name with no trimming, so a
                        // space after a comma stops that state from matching.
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
    private void construct(MergeableNodeAttributes attrs) {
        EngineActionButtons.construct(this, attrs);
    }

    /**
     * @return conditions which have to be true to display this button
     */
    @JNI
    public Condition[] getConditions() {
        return EngineActionButtons.getConditions(this);
    }

    /**
     * @return Icon drawable file, or null if there is no downloaded portrait
     */
    public File getDrawableFile() {
        // A null or empty portrait id means no icon, so pathFromId is never called with it.
        if (TextUtils.isEmpty(getDownloadedPortrait())) return null;

        return GuiContext.instance().pathFromId(getDownloadedPortrait(), getDownloadedPortraitExt());
    }

    @JNI
    public String getDownloadedPortrait() {
        return NativeBridge.getDownloadedPortrait(this);
    }
    @JNI
    public String getDownloadedPortraitExt() {
        return NativeBridge.getDownloadedPortraitExt(this);
    }

    @Override
    @JNI
    public ActionButtonItem clone() {
        return (ActionButtonItem) super.clone();
    }

    @JNI
    public boolean startWebService(WebServiceResponseCallback callback) {
        return EngineActionButtons.startWebService(this, callback);
    }
    public boolean startWebService() {
        return startWebService(callback);
    }

}
