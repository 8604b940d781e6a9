/*
 * Intercepts outgoing calls placed through the platform telecom stack (call-redirection role,
 * Android Q and later) and, when configured, cancels them and dials the number through the app
 * instead. Settings live in a private SharedPreferences file that updatePreferences fills from
 * SoftphoneGuiContext once startup is ready. onPlaceCall reads only that file, so it can decide
 * before the app has started. Each path through onPlaceCall answers the system once, with
 * placeCallUnmodified or cancelCall, and redirected calls go to Utils.performCallAction, with the
 * app started first when needed.
 */
package cz.dorvezo.softphone.call;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;
import android.provider.Settings;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.call.GSMCallsService;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.call.dialog.CallRedirectionDialog;
import cz.dorvezo.softphone.call.dialog.CallRedirectionDialogInterface;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class CallRedirectionServiceImp extends CallRedirectionService {
    private static final Log LOG = new Log(CallRedirectionServiceImp.class);

    public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";
    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";
    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION = "catchNewNativeOutgoingCallAction";
    public static final String OUTGOING_CALL_BEHAVIOR = "outgoingCallBehavior";

    /**
     * Does nothing until startup is ready, so the stored values stay as last written.
     */
    public static void updatePreferences() {
        if (!Embryo.getStartupHandler().getLifecycle().getCurrentState().isReady())
            return;

        // Without the redirection service, the role or the overlay permission, outgoing handling
        // is reset first, so the reset values are the ones stored.
        if (!isAvailable()) {
            SoftphoneGuiContext.instance().resetOutgoingCallHandling();
        }

        // All three values are stored as strings, the dial action by its id.
        SharedPreferences.Editor preferences = Embryo.getApplicationCtx()
                .getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, MODE_PRIVATE).edit()
                .putString(CATCH_NEW_NATIVE_OUTGOING_CALL, SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.get())
                .putString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.get().id)
                .putString(OUTGOING_CALL_BEHAVIOR, SoftphoneGuiContext.instance().outgoingCallBehavior.get());

        preferences.apply();
    }

    @Override
    public void onPlaceCall(@NonNull Uri handle, @NonNull PhoneAccountHandle initialPhoneAccount, boolean allowInteractiveResponse) {
        // Ignored numbers, a disabled catch flag or missing availability let the call through
        // untouched.
        if (checkInIgnoreCall(handle) || !isCatchNativeOutgoingCallEnabled() || !isAvailable()) {
            placeCallUnmodified();
        } else {
            // Under system-managed integration the app is notified of the call anyway, so it is
            // not redirected.
            if (AndroidUtil.isSystemManagedCallIntegrationEnabled()) {
                /* If the system places the call, we will get notified about the call automatically.
                   We can place the call that was requested unmodified.
                 */
                placeCallUnmodified();
                return;
            }

            String number = getNumberFromUri(handle);
            DialAction dialAction = getApplicableDialAction();
            // Also passes the call through when there is no number, the action is OFF or
            // unresolved, or the action is already a GSM call.
            if (number == null || dialAction == null || dialAction.equals(DialAction.GSM_CALL)) {
                placeCallUnmodified();
                return;
            }

            // The native call is cancelled before any dialog or redirect; the branches below place
            // the replacement call.
            this.cancelCall();
            if (isRedirectConfirmationRequested()) {
                // With "ask" behaviour the user chooses: proceeding redirects through the app, and
                // declining places the original number as a GSM call on the initial account, built
                // with shouldIgnoreRedirection(true).
                CallRedirectionDialog.showDialog(this, initialPhoneAccount, new CallRedirectionDialogInterface() {
                    @Override
                    public void onOptionSelected(boolean proceed, Messenger service) {
                        showProgress(true, service);

                        startApp();

                        if (proceed) {
                            modifyCall(dialAction, number);
                        } else {
                            SDKServices.get(GSMCallsService.class).placeCall(new GSMCallsService.GSMCall.Builder(handle).withAccount(initialPhoneAccount).shouldIgnoreRedirection(true).build());
                        }
                        dismiss(service);
                    }
                });
            } else if (!Embryo.getStartupHandler().getLifecycle().getCurrentState().isReady()) {
                // App not started yet: start it and redirect once the dialog is shown
                CallRedirectionDialog.showDialog(this, null, new CallRedirectionDialogInterface() {
                    @Override
                    public void onShowDialog(Messenger service) {
                        super.onShowDialog(service);

                        startApp();

                        modifyCall(dialAction,number);

                        dismiss(service);
                    }
                    @Override
                    public void onOptionSelected(boolean forwardToAdhoc, Messenger service) {
                        //do nothing
                    }
                });
            } else {
                // Startup is ready and no confirmation is requested, so the call is redirected
                // straight away.
                modifyCall(dialAction, number);
            }
        }
    }

    /**
     * Before startup is ready no call is treated as ignored, and GSMCallsService is queried only
     * once the app is ready.
     */
    private boolean checkInIgnoreCall(Uri uri) {
        if (!Embryo.getStartupHandler().getLifecycle().getCurrentState().isReady()) {
            return false;
        }
        return SDKServices.get(GSMCallsService.class).checkInIgnoreRedirection(this, uri);
    }

    /**
     * Wraps the single action in a DialActionSet and tags the request with this class's simple
     * name.
     */
    private void modifyCall(DialAction action, String number){
        String uriString = number;
        Utils.performCallAction(uriString, DialActionSet.dialActionSetForDialAction(action), CallRedirectionServiceImp.class.getSimpleName(), null);
    }

    /**
     * Returns the scheme-specific part; e.g. "tel:123" gives "123". A non-tel scheme is only
     * logged and still used, and an empty part gives null.
     */
    private String getNumberFromUri(Uri uri) {
        if (uri == null) return null;
        if (!uri.getScheme().equals(PhoneAccount.SCHEME_TEL)) {
            LOG.warning("Received non-tel scheme: %s", uri.toString());
        }

        String schemeSpecificPart = uri.getSchemeSpecificPart();

        if (schemeSpecificPart.isEmpty()) return null;

        return schemeSpecificPart;
    }

    /**
     * All three conditions are required: the telephony service reports available, the app holds
     * the call-redirection role, and it may draw overlays.
     */
    private static boolean isAvailable() {
        boolean isRedirectionServiceAvailable = TelecomUtil.getTelephonyService().isAvailable();
        if (!isRedirectionServiceAvailable) return false;

        Context context = AndroidUtil.getContext();
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        boolean isCallRedirectionRoleHeld = roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_REDIRECTION);

        boolean canDrawOverlays = Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
        return isCallRedirectionRoleHeld && canDrawOverlays;
    }

    private boolean isCatchNativeOutgoingCallEnabled() {
        SharedPreferences prefs = AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, MODE_PRIVATE);
        String catchNewNativeOutgoingCall = prefs.getString(CATCH_NEW_NATIVE_OUTGOING_CALL, null);
        // Matches "enabled" ignoring case; a missing value means disabled.
        return catchNewNativeOutgoingCall != null && catchNewNativeOutgoingCall.equalsIgnoreCase("enabled");
    }

    private boolean isRedirectConfirmationRequested() {
        SharedPreferences prefs = AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, MODE_PRIVATE);
        String behavior = prefs.getString(OUTGOING_CALL_BEHAVIOR, null);
        // Only "ask" in any case requests confirmation; any other value redirects without asking.
        return behavior != null && behavior.equalsIgnoreCase("ask");
    }

    private DialAction getApplicableDialAction() {
        SharedPreferences prefs = AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, MODE_PRIVATE);
        String action = prefs.getString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, null);
        DialAction dialAction = DialAction.from(action);

        // OFF maps to null, so onPlaceCall passes the call through.
        if (DialAction.OFF.equals(dialAction))
            return null;

        return dialAction;
    }

    private void startApp(){
        // Requests a lifecycle upgrade to Ready on behalf of this service component.
        Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready, new ComponentName(this, getClass()));
    }
}
