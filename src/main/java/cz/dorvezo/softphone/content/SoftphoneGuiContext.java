package cz.dorvezo.softphone.content;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.AccountExt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings of the softphone's screens: tabs, web tabs, calls, conferencing and messaging.
 */
public class SoftphoneGuiContext extends GuiContext {
    private static final Log LOG = new Log(SoftphoneGuiContext.class);

    /** comma separated tags of the home screen's tabs, in order */
    public final Key<String> tabOrder = new Key<>("tabOrder", "quickdial,keypad,history,contacts,messages,conferencing,linkupMessaging,browser");
    /** the tab order the user chose; empty for {@link #tabOrder} */
    public final Key<String> userTabOrder = new Key<>("userTabOrder", "");
    /** tag of the tab the home screen opens with */
    public final Key<String> initialTab = new Key<>("initialTab", "keypad");
    public final Key<String> customTabUrl = new Key<>("customTabUrl", "");
    /** whether the browser tab opens its page in the external browser instead */
    public final Key<Boolean> externalBrowserTab = new Key<>("externalBrowserTab", false);
    /** whether web tabs may talk to the app */
    public final Key<Boolean> allowIPCInCustomTab = new Key<>("allowIPCInCustomTab", false);
    public final Key<String> quickdialTabUrl = new Key<>("quickdialTabUrl", "");
    public final Key<String> historyTabUrl = new Key<>("historyTabUrl", "");
    public final Key<String> contactsTabUrl = new Key<>("contactsTabUrl", "");
    /** the filters of the history tab, each as "source:filter" (source "events" or "broadsoft"), comma separated; empty for the engine's call history */
    public final Key<String> historySources = new Key<>("historySources", "");
    public final Key<Boolean> sipTrafficLogging = new Key<>("sipTrafficLogging", false);

    public final Key<Boolean> conferencingEnabled = new Key<>("conferencingEnabled", false);
    /** "jitsi" or "chime" */
    public final Key<String> conferencingType = new Key<>("conferencingType", "");
    public final Key<String> conferencingUIHost = new Key<>("conferencingUIHost", "");
    public final Key<String> conferencingManagementHost = new Key<>("conferencingManagementHost", "");
    public final Key<String> conferencingRegion = new Key<>("conferencingRegion", "");
    public final Key<Boolean> linkupMessagingEnabled = new Key<>("linkupMessagingEnabled", false);
    public final Key<String> linkupMessagingUIHost = new Key<>("linkupMessagingUIHost", "");

    public final Key<Boolean> holdOnAddCall = new Key<>("holdOnAddCall", true);
    public final Key<Boolean> recordAllCalls = new Key<>("recordAllCalls", false);
    /** whether an incoming call can be forwarded while it rings */
    public final Key<Boolean> adhocForwarding = new Key<>("adhocForwarding", false);
    public final Key<Boolean> incomingCallFullscreen = new Key<>("incomingCallFullscreen", true);
    public final Key<Boolean> webCallbackAutoAnswer = new Key<>("webCallbackAutoAnswer", false);
    public final Key<Boolean> showCallthroughError = new Key<>("showCallthroughError", true);
    /** how calls dialled in the system's dialer are placed when taken over */
    public final Key<DialAction> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction", DialAction.VOICE_CALL);
    public final Key<String> outgoingCallBehavior = new Key<>("outgoingCallBehavior", "");
    /** id of the dial action of numbers opened from links */
    public final Key<String> defaultUriDialAction = new Key<>("defaultUriDialAction", "");
    /** the dial actions offered on a contact's numbers */
    public final Key<String> contactDetailDialActions = new Key<>("contactDetailDialActions", "");
    /** the dial actions offered on a contact's numbers of the app's own users */
    public final Key<String> contactDetailDialActionsSmart = new Key<>("contactDetailDialActionsSmart", "");

    public final Key<Boolean> callIntegrationInWizard = new Key<>("callIntegrationInWizard", false);
    public final Key<Boolean> callIntegrationUserConfirmed = new Key<>("callIntegrationUserConfirmed", false);
    public final Key<Boolean> writeToNativeHistory = new Key<>("writeToNativeHistory", false);
    public final Key<Boolean> usePersistentNotification = new Key<>("usePersistentNotification", false);
    public final Key<String> notificationTone = new Key<>("notificationTone", "");
    /** whether the app starts when the device does */
    public final Key<Boolean> rebootStart = new Key<>("rebootStart", true);
    public final Key<Boolean> collectDiagnosticData = new Key<>("collectDiagnosticData", false);
    public final Key<Boolean> useLegacyStream = new Key<>("useLegacyStream", false);
    public final Key<Boolean> migrateLegacyQuickdial = new Key<>("migrateLegacyQuickdial", false);

    public final Key<String> office365AuthorizationCode = new Key<>("office365AuthorizationCode", "");
    public final Key<Boolean> office365AskForLogin = new Key<>("office365AskForLogin", true);

    private static final Pattern ACCOUNT_URL_PARAMETER = Pattern.compile("%account\\[([^\\]]+)\\]%");

    protected SoftphoneGuiContext() {
    }

    /**
     * @return the app's context
     * @throws IllegalStateException before startup made it
     */
    @NonNull
    public static SoftphoneGuiContext instance() {
        // The cast holds only when startup made a SoftphoneGuiContext.
        return (SoftphoneGuiContext) GuiContext.instance();
    }

    /**
     * @return the URL with each {@code %account[name]%} replaced by the account's setting {@code name}
     * (URL-encoded; empty when the account has none)
     */
    public String replaceUrlParameters(String url, @Nullable Xml account) {
        final Matcher matcher = ACCOUNT_URL_PARAMETER.matcher(url);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Without an account, every placeholder is replaced by nothing.
            final String value = account == null ? null : account.getChildValue(matcher.group(1));
            // quoteReplacement keeps a '$' or '\' in the value literal; appendReplacement would
            // otherwise read them as group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : Uri.encode(value)));
        }
        // Appends the rest after the last placeholder, so a URL without any comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Makes the app's calling account match {@link #callIntegrationMode}.
     */
    public void ensureTelephonyComponentsInValidState() {
        Embryo.getService(PhoneAccountService.class).trySync();
    }

    /**
     * Turns call integration off where the device can't take part in the system's calls.
     */
    public void ensureCallIntegrationInValidState() {
        // The mode is set, and the account synced, only when it is not already "off", so repeated
        // calls do nothing.
        if (!cz.dorvezo.libsoftphone.telecom.TelecomUtil.canSupportCallIntegration() && !"off".equals(callIntegrationMode.get())) {
            callIntegrationMode.set("off");
            // Syncs after the mode changes, so the calling account follows the new mode.
            ensureTelephonyComponentsInValidState();
        }
    }

    /**
     * Registers the app's calling account that the system manages.
     */
    public void ensureApplicationHasManagedAccount() {
        try {
            Embryo.getService(PhoneAccountService.class).changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.SystemManaged);
        } catch (PhoneAccountService.PhoneAccountException e) {
            // A failure is logged, and the method returns normally either way.
            LOG.error("Cannot register the managed calling account: %s", e);
        }
    }

    /**
     * Stops taking over the system dialer's calls: gives those settings their defaults back.
     */
    public void resetOutgoingCallHandling() {
        catchNewNativeOutgoingCall.reset();
        catchNewNativeOutgoingCallAction.reset();
        outgoingCallBehavior.reset();
    }

    /**
     * Hands the redirection of the system dialer's calls its settings.
     */
    public void ensureOutgoingCallHandlingInValidState() {
        cz.dorvezo.softphone.call.CallRedirectionServiceImp.updatePreferences();
    }

    /**
     * @return whether the account may register on the current Wi-Fi: it names no Wi-Fi networks
     * (account setting {@code wifiSSIDs}, comma separated), or the device is on one of them
     */
    public boolean isCurrentWifiSSIDAllowed(String accountId) {
        // With no account or no setting, the list counts as empty and every Wi-Fi is allowed.
        final String ssids = AccountExt.findAccount(accountId).flatMap(a -> a.getStringProp("wifiSSIDs")).orElse("");
        if (ssids.trim().isEmpty())
            return true;
        final WifiManager wifi = AndroidUtil.getSystemService(WifiManager.class);
        // When the engine's network is not Wi-Fi, or there is no WifiManager, the current name is
        // taken as empty.
        final WifiInfo info = wifi == null || Instance.Network.get() != Network.Wifi ? null : wifi.getConnectionInfo();
        // Android gives a UTF-8 name in double quotes. Stripping them turns "\"home\"" into home,
        // which then matches the list "work, home".
        final String current = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        // Entries are trimmed and compared case-sensitively, so "a, b" lists a and b.
        return Arrays.stream(ssids.split(",")).anyMatch(ssid -> ssid.trim().equals(current));
    }

    /**
     * @return whether the account may communicate over the current network: an account set to
     * Wi-Fi only (account setting {@code wifiOnly}) may not over a cellular one
     */
    public boolean isCommunicationAllowed(String accountId) {
        // With no account or no setting, the account is not Wi-Fi only.
        final boolean wifiOnly = AccountExt.findAccount(accountId).flatMap(a -> a.getBoolProp("wifiOnly")).orElse(false);
        // Only a cellular network is refused, so a Wi-Fi only account may communicate on any other
        // kind of network or on none.
        return !wifiOnly || Instance.Network.get() != Network.Cellular;
    }

    /**
     * Takes the provisioning at the address of a remote provisioning link: downloads it, stores it
     * where the app's provisioning service reads it (as the login does), tells that service and
     * hands the SDK its accounts.
     *
     * @param url    the link's address without its scheme, {@code //host/path}
     * @param secure whether it is downloaded over https (a {@code provlinks} link) rather than http
     */
    public void processUrl(String url, boolean secure) {
        final String address = (secure ? "https:" : "http:") + url;
        // The download runs off the main thread, where Android forbids network access.
        new Thread(() -> {
            Xml provisioning = null;
            try (InputStream in = new URL(address).openStream()) {
                provisioning = Xml.parse(in);
                // The file is stored before the service is told, so it is there when the service
                // reads it.
                provisioning.save(new File(AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE), "provisioning.xml"));
            } catch (Exception e) {
                LOG.error("Failed to download the provisioning at %s: %s", address, e);
                // A failure to download, parse or save discards the provisioning, even one already
                // parsed, so none of it is taken.
                provisioning = null;
            }
            final Xml result = provisioning;
            // Only the outcome is posted to AndroidUtil.handler; the service, the SDK and the
            // toast are reached from there. The service is told before the SDK gets the accounts.
            AndroidUtil.handler.post(() -> {
                if (result != null) {
                    Embryo.getService(ProvisioningService.class).onProvisioned(null, result);
                    Instance.provision(result);
                } else {
                    cz.dorvezo.util.ToastUtil.longToast(cz.dorvezo.gui.R.string.provisioning_link_failed);
                }
            });
        }, "processUrl").start();
    }

    /**
     * @return the provisioned action buttons (commands the call screen offers)
     */
    public cz.dorvezo.actionbutton.ActionButtonStorage getActionButtonStorage() {
        // Each call makes a new storage.
        return new cz.dorvezo.actionbutton.ActionButtonStorage();
    }

    /**
     * Sends the DTMF digits of an action button's command in the call, which must be established.
     */
    public void executeDtmfCommand(cz.dorvezo.libsoftphone.event.CallEvent call, String command) {
        // In any other state, nothing is sent and only a warning is logged.
        if (Instance.Calls.getState(call) != cz.dorvezo.libsoftphone.data.Call.State.Established) {
            LOG.warning("Not sending the command %s: the call is not established", command);
            return;
        }
        // Each character is sent as one tone on and off, in order: "12#" sends '1', '2' and then
        // '#'.
        for (char digit : command.toCharArray()) {
            Instance.Audio.dtmfOn((byte) digit);
            Instance.Audio.dtmfOff();
        }
    }
}
