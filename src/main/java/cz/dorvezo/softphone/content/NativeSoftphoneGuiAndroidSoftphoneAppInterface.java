/*
 * Connects softphone library events to Android screens. Message composition opens a conversation
 * screen, and new call events go to the GUI call handler. Web callback and call-through results
 * turn into toasts, dialogs or a created contact, and location alerts are driven by starting one
 * alert activity with different action strings. Because most of these methods start activities
 * from an application context rather than an activity, they add FLAG_ACTIVITY_NEW_TASK. The
 * protected getters supply the concrete call activity and action sheet classes that the base class
 * uses.
 */
package cz.dorvezo.softphone.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.forms.activity.LocationAlertActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.app.WebCallbackActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;

public class NativeSoftphoneGuiAndroidSoftphoneAppInterface extends NativeGuiAndroidSoftphoneAppInterface {

    private static final Log LOG = new Log(NativeSoftphoneGuiAndroidSoftphoneAppInterface.class);

    @Override
    public void composeMessageTo(CallEvent event) {
        // Builds a conversation party from the remote user's transport URI, then calls match with
        // the default account id so the conversation is tied to that account.
        StreamParty streamParty = new StreamParty();
        streamParty.setCurrentTransportUri(event.getRemoteUser().getTransportUri());
        streamParty.match(Instance.Registration.getDefaultAccountId());
        // Started from the application context, which has no task of its own, hence
        // FLAG_ACTIVITY_NEW_TASK; showKeyBoard asks the conversation screen to open with the
        // keyboard up.
        Embryo.getApplicationCtx().startActivity(MessageDetailActivity.Contract.displayConversation(streamParty).showKeyBoard().build(AndroidUtil.getContext()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected Class<? extends Activity> getCallActivity() {
        return CallActivity.class;
    }

    @Override
    public void showCallWithId(CallEvent event) {
        // The event is handed to the GuiCallHandler service instead of launching the call activity
        // here.
        Embryo.getService(GuiCallHandler.class).onNewCall(event);
    }

    @Override
    protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
        return cz.dorvezo.softphone.content.SoftphonCallActionSheetConfigDialogActivity.class;
    }

    @Override
    public void messageSendingComplete(String messageId, boolean success) {
        // Only failures are forwarded; a successful send needs no update from this method.
        if (!success) {
            final MessageDetailActivity last = Activity.getLast(MessageDetailActivity.class);
            // The most recent conversation screen may already be closing, so a finishing or
            // destroyed one is skipped rather than updated.
            if (last != null && !last.isFinishing() && !last.isDestroyed()) {
                last.messageSendingComplete(messageId);
            }
        }
    }


    @Override
    public void alertWebCallbackComplete(String account, boolean success, String description) {
        if (success) {
            // web callback was successfully initiated
            if (WebCallbackActivity.shouldStart()) {
                Intent callbackIntent = new Intent(AndroidUtil.getApplicationContext(), WebCallbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtil.getApplicationContext().startActivity(callbackIntent);
            } else {
                ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.alert_web_callback_complete));
            }
        } else {
            // A null or empty description becomes "", so the formatted message never shows the
            // text "null".
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.web_callback_failed, (TextUtils.isEmpty(description) ? "" : description)));
        }

    }

    @Override
    public void showLocationFetchingAlert() {
        final Context ctx = AndroidUtil.getContext();
        // The action string tells LocationAlertActivity which state to show: "fetching" here,
        // "not_found" and "dismiss" in the methods below.
        ctx.startActivity(new Intent(ctx, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("fetching"));
    }

    @Override
    public void updateLocationFetchingAlertForNoLocationFound(boolean show) {
        final Context ctx = AndroidUtil.getContext();
        ctx.startActivity(new Intent(ctx, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("not_found"));
    }

    /**
     * Dismissal is also an intent to the alert activity, because this class holds no reference to
     * the alert it started.
     */
    private void dismissCurrentDialog() {
        final Context ctx = AndroidUtil.getContext();
        ctx.startActivity(new Intent(ctx, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("dismiss"));
    }

    @Override
    public void dismissLocationFetchingAlert() {
        dismissCurrentDialog();
    }


    @Override
    public void alertCallThroughComplete(String account, boolean success, String description, String validatedDesiredCallerId) {
        // On failure the server description is shown only when it is non-empty and
        // showCallthroughError is enabled, otherwise a generic message; with no activity to attach
        // the dialog to, the failure is only logged.
        if (!success) {
            Activity context = Activity.getLast();
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.alert_call_through_failed_title);
                if (!TextUtils.isEmpty(description) && SoftphoneGuiContext.instance().showCallthroughError.get()) {
                    builder.setMessage(description);
                } else {
                    builder.setMessage(R.string.alert_call_through_failed_message);
                }

                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.show();
            } else {
                LOG.warning("Callthrough failed.");
            }
            return;
        }

        // A successful call-through is dropped on a device that cannot place GSM calls, except on
        // an emulator.
        if (!TelecomUtil.deviceHasGSMCallsCapability() && !Util.isEmulator()) {
            LOG.warning("Device can't call over GSM, call-through failed");
            return;
        }
        Permission contacts = Permissions.CONTACT;
        // The callback runs whatever the user answered, so the permission is checked again inside
        // before touching contacts.
        contacts.request(result ->
        {
            // create the call-through contact if the account asks for it
            if (AndroidUtil.checkPermission(contacts)) {
                AccountXml accountXml = Instance.Registration.getAccount(account);
                if (accountXml != null) {
                    // The per-account title cth_contact_title wins; the theme string is the
                    // fallback, and if both are missing no contact is made.
                    String title = accountXml.getString("cth_contact_title");
                    if (TextUtils.isEmpty(title)) {
                        title = Theme.getString("@call_through_contact");
                    }
                    if (title == null) {
                        LOG.error("No title for call-through");
                    } else {
                        // A contact is created only when createCallthroughContact is exactly "1",
                        // passing the validated caller id and the description.
                        if ("1".equals(accountXml.getString("createCallthroughContact"))) {
                            Util.createCallThroughContact(title, validatedDesiredCallerId, description);
                        }
                    }
                } else {
                    LOG.error("Invalid account %s", account);
                }
            }
        });

    }

    @java.lang.Override
    public boolean composeMessage(MessageEvent messageEvent) {
        // Always returns false and ignores the event.
        return false;
    }

    @Override
    public void clearWebCache() {
        // A throwaway WebView is created only to call clearCache(true), which clears the
        // application-wide WebView cache, including disk files.
        new WebView(AndroidUtil.getContext()).clearCache(true);
        // Removes all cookies without a completion callback, then flush writes the removal to
        // persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        ToastUtil.longToast(R.string.cleared_webview_cache);
    }
}
