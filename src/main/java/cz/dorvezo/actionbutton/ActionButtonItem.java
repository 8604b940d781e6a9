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
    public String getDisplayName() {
        return getString("displayName");
    }

    /**
     * @return Action of this button
     */
    @JNI
    public Action getAction() {
        return new Action(Action.Type.from(getString("actionType")), getString("action"));
    }

    /**
     * @return URI of this button
     */
    @JNI
    public String getUri() {
        return getString("uri");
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
        return getString("backgroundColor" + style.suffix);
    }

    /**
     * Returns a color of the text for the given style
     */
    @JNI
    public String getTextColor(Style style) {
        return getString("textColor" + style.suffix);
    }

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
    private void construct(MergeableNodeAttributes attrs) {
        mergeValue("displayName", "", attrs);
    }

    /**
     * @return conditions which have to be true to display this button
     */
    @JNI
    public Condition[] getConditions() {
        final java.util.List<Condition> conditions = new java.util.ArrayList<>();
        if (!getString("networkType").isEmpty())
            conditions.add(new Condition(Condition.Type.NetworkType, getString("networkType")));
        if (!getString("callState").isEmpty())
            conditions.add(new Condition(Condition.Type.CallState, getString("callState")));
        return conditions.toArray(new Condition[0]);
    }

    /**
     * @return Icon drawable file, or null if there is no downloaded portrait
     */
    public File getDrawableFile() {
        if (TextUtils.isEmpty(getDownloadedPortrait())) return null;

        return GuiContext.instance().pathFromId(getDownloadedPortrait(), getDownloadedPortraitExt());
    }

    @JNI
    public String getDownloadedPortrait() {
        return getString("downloadedPortrait");
    }
    @JNI
    public String getDownloadedPortraitExt() {
        return getString("downloadedPortraitExt");
    }

    @Override
    @JNI
    public ActionButtonItem clone() {
        return (ActionButtonItem) super.clone();
    }

    @JNI
    public boolean startWebService(WebServiceResponseCallback callback) {
        final String uri = getUri();
        if (uri.isEmpty())
            return false;
        new Thread(() -> {
            String response;
            try (java.io.InputStream in = new java.net.URL(uri).openStream()) {
                response = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                response = null;
            }
            final String result = response;
            cz.dorvezo.ali.AndroidUtil.handler.post(() -> callback.onResponse(result));
        }, "ActionButtonWebService").start();
        return true;
    }
    public boolean startWebService() {
        return startWebService(callback);
    }

}
