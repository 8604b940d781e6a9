/*
 * Implements the Java side of the native layer's @JNI user-interface calls: it shows toasts and
 * dialogs, starts activities, copies text to the clipboard and opens URLs. Most alert methods
 * resolve a string resource and pass it through showAlert(int) to showAlert(String), which shows a
 * long toast on the application context. Dialogs are built on AndroidUtil.getContext() and passed
 * to ViewUtil.setDialogShowListener before show(). Subclasses supply the call screen, the action
 * sheet activity and the messaging methods. alertForcedDialing combines a two-button dialog with a
 * three-second countdown that dials through the forced account if nobody answers.
 */
package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.forms.activity.PermissionActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @ingroup gui
 */
public abstract class NativeGuiAndroidSoftphoneAppInterface {
    private static final Log LOG = new Log(NativeGuiAndroidSoftphoneAppInterface.class);

    /**
     * @a message Message to be shown.
     */
    protected void showAlert(String message) {
        // The application context is used, so the toast does not need an activity in front.
        Toast.makeText(Embryo.getApplicationCtx(), message, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(int resId) {
        // Resolves the resource on the application context and delegates, so every resource-based
        // alert also ends as a long toast.
        showAlert(Embryo.getApplicationCtx().getResources().getText(resId).toString());
    }

    /**
     * @details
     * Called when there are too many parallel calls.
     */
    @JNI
    public void showMaxCallAlert(int MAX_CALLS) {
        Context ctx = AndroidUtil.getContext();
        // MAX_CALLS fills the placeholder in max_call_limit; for example, 4 shows the limit text
        // with 4 in it.
        Toast.makeText(ctx,ctx.getString(R.string.max_call_limit,MAX_CALLS),Toast.LENGTH_LONG).show();
    }

    @JNI
    public abstract void messageSendingComplete(String messageId, boolean success);


    /**
     * @brief ALERT - call through
     * @details
     * Displays the call through alert. There are no parameters to specify the info.
     */
    @JNI
    public void showCallThroughAlert() {
        showAlert(R.string.call_through);
    }


    /**
     * @brief ALERT - web callback
     * @details
     * Displays the web callback alert. There are no parameters to specify the info.
     */
    @JNI
    public void showWebCallbackAlert() {
        showAlert(R.string.web_callback);
    }


    /**
     * @details
     * Displays the alert that the location is being fetched.
     */
    @JNI
    public void showLocationFetchingAlert() {
        showAlert(R.string.alert_location_fetching);
    }

    /**
     * @details
     * Displays the alert that no location could be found.
     */
    @JNI
    public void updateLocationFetchingAlertForNoLocationFound(boolean incoming) {
        // incoming selects the failure text for an incoming call; otherwise the generic failure
        // text is shown.
        if (incoming) {
            showAlert(R.string.alert_location_fetching_failed_incoming);
        } else {
            showAlert(R.string.alert_location_fetching_failed);
        }
    }

    @JNI
    public void showNoNetworkAlert() {
        showAlert(R.string.alert_no_network);
    }

    @JNI
    public void showMicrophoneAlert() {
        showAlert(R.string.microphone);
    }

    @JNI
    public void showWiFiAlert(Event event) {
        showAlert(R.string.wifi);
    }

    @JNI
    public void showRegistrationAlert() {
        showAlert(R.string.alert_registration);
    }

    @JNI
    public void showCustomAlert(String message) {
        showAlert(message);
    }

    @JNI
    public boolean isInTogetherConference() {
        // Always reports false here; the native side sees no together conference unless a subclass
        // overrides this.
        return false;
    }

    @JNI
    public void dismissLocationFetchingAlert() {}

    @JNI
    public void alertForcedDialing(String forcedAccountId, CallEvent callEvent, DialActionSet dialActions) {
        Context context =  AndroidUtil.getContext();

        // Without an Activity context no dialog is shown and no call is placed at all.
        if(context instanceof Activity) {
            // Both account titles are read so that they can label the two buttons.
            Xml forcedAccount = Instance.Registration.getAccount(forcedAccountId).getXml();
            String defaultAccountId = Instance.Registration.getDefaultAccountId();
            Xml defaultAccount = Instance.Registration.getDefaultAccount().getXml();
            String forcedAccountName = forcedAccount.getChildValue("title");
            String defaultAccountName = defaultAccount.getChildValue("title");

            // The initial message hardcodes 3 seconds to match the timer's 3000 ms. The positive
            // button dials with the forced account and the negative button dials with the default
            // account.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.dial_out_override)
                    .setMessage(context.getString(R.string.dial_out_override_msg, forcedAccountName, String.valueOf(3)))
                    .setPositiveButton(forcedAccountName, (forcedDialog,which) -> {
                        initiateCallViaCallHandler(callEvent, forcedAccountId, dialActions);
                        forcedDialog.dismiss();
                    })
                    .setNegativeButton(defaultAccountName, (defaultDialog, which) -> {
                        initiateCallViaCallHandler(callEvent, defaultAccountId, dialActions);
                        defaultDialog.dismiss();
                    })
                    .create();

            // Counts down the remaining seconds, then dials with the forced account
            CountDownTimer timer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors the remaining time; for example, 1999 ms left shows
                    // "1".
                    alertDialog.setMessage(context.getString(R.string.dial_out_override_msg, forcedAccountName, String.valueOf(millisUntilFinished/1000)));
                }

                @Override
                public void onFinish() {
                    // When the countdown ends unanswered, the forced account dials. cancel() then
                    // closes the dialog, which also fires the dismiss listener.
                    initiateCallViaCallHandler(callEvent, forcedAccountId, dialActions);
                    alertDialog.cancel();
                }
            }.start();
            // Any dismissal stops the timer, so pressing a button cannot also trigger the onFinish
            // call.
            alertDialog.setOnDismissListener(dismiss -> timer.cancel());
            ViewUtil.setDialogShowListener(alertDialog);
            alertDialog.show();
        }
    }

    /**
     * Despite its parameter name, this method also receives the default account id. Accounts of
     * type "gsm" get the "gsm" dial action scope, and every other type gets the empty scope.
     */
    private void initiateCallViaCallHandler(CallEvent callEvent, String forcedAccountId, DialActionSet dialActions){
        AccountXml account = Instance.Registration.getAccount(forcedAccountId);
        GuiContext.instance().getCallHandler().call(callEvent, forcedAccountId, dialActions.dialActionForScope(account.getTypeId().equals("gsm")?"gsm":""));
    }

    /**
     * @details
     * The aim of the method is to display an alert info "Web callback
     * complete"
     * The parameters specify whether the callback was OK or failed. In case of
     * failure the errorMessage specifies the error.
     * @a number should not be used in the GUI.
     */
    @JNI
    public void alertWebCallbackComplete(String number, boolean success, String errorMessage) {
        // On success a fixed text is shown; on failure errorMessage is shown as given. number is
        // never displayed.
        showAlert(success ? AndroidUtil.getResources().getString(R.string.alert_web_callback_complete) : errorMessage);
    }


    /**
     * @details
     * The aim of the method is to display an alert info "Call Through is
     * complete". The remaining parameters are not used.
     */
    @JNI
    public void alertCallThroughComplete(String number,boolean success, String UNUSED_errorId, String UNUSED_errorMessage) {
        showAlert(R.string.alert_call_through_complete);
    }

    /**
     * Stores the action sheet config and opens the dialog activity that presents it.
     */
    @JNI
    public void presentDialActionSheet(CallActionSheetConfig config) {
        // The config is stored in the service before the activity starts, so the activity can read
        // it from there.
        Embryo.getService(CallActionSheetService.class).setCurrentActionSheetConfig(config);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        Embryo.getApplicationCtx().startActivity(
                new Intent(Embryo.getApplicationCtx(), getCallActionSheetConfigDialogActivity())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @JNI
    public boolean isDialActionPresented(){
        return false;
    }

    protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

    @JNI
    public abstract void composeMessageTo(CallEvent comevent);

    @JNI
    public abstract boolean composeMessage(MessageEvent msgevent);

    /**
     * @details
     * Show the call screen.
     */
    @JNI
    public void showCallWithId(CallEvent call) {
        Context ctx = Embryo.getApplicationCtx();
        // The call argument is not read; the screen is opened on the subclass's call activity with
        // a new-task flag.
        ctx.startActivity(new Intent(ctx, getCallActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected abstract Class<? extends Activity> getCallActivity();

    /**
     * @details
     * Copy the text into the system clipboard.
     */
    @JNI
    public boolean copyNumber(String number) {
        ClipboardManager clipboard = (ClipboardManager)AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has a null label. The method returns true once the clip is set.
        ClipData clip = ClipData.newPlainText(null, number);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * @details
     * Open the url in a browser.
     */
    @JNI
    public boolean openUrl(String url) {
        // Returns true whenever startActivity returns without throwing.
        AndroidUtil.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }


    /**
     * @details
     * Open a Dialog asking to confirm deleting all accounts.
     */
    @JNI
    public void showDropAccountConfirmationAlert() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AndroidUtil.getContext());
            alertDialogBuilder.setMessage(R.string.are_you_sure_you_want_to_delete_all_accounts);
            // Proceed deletes every account through AccountUtil. Dismiss only closes the dialog.
            alertDialogBuilder.setPositiveButton(R.string.proceed, (dialog, which) -> {
                AccountUtil.deleteAllAccounts();
                dialog.dismiss();
            });

            alertDialogBuilder.setNegativeButton(R.string.dismiss, (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = alertDialogBuilder.create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
    }

    @JNI
    public void handleCoupon(String provisioningUrl, String couponCode){
    }

    @JNI
    public void startAppResetFlow(){
    }

    @JNI
    public void clearWebCache(){
    }

    @JNI
    public void setNetworkMeterAlertVisible(boolean visible){
        // Only a true value shows the toast; false does nothing.
        if(visible) {
            showAlert(R.string.evaluating_network_call_quality);
        }
    }

    @JNI
    public void showPermissionMissingAlert(String[] missingPermissions, PermissionCallback callback){
        //Avoid showing the alert while CallActionSheetConfigDialogActivity is on top, retry later instead
        if(AndroidUtil.getContext() instanceof CallActionSheetConfigDialogActivity){
            // Reschedules itself every 250 ms for as long as the action sheet activity is the
            // current context, with no retry limit.
            AndroidUtil.handler.postDelayed(() -> showPermissionMissingAlert(missingPermissions, callback), 250);
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AndroidUtil.getContext());
        // The mic-specific text is used only when exactly one permission, RECORD_AUDIO, is
        // missing. Otherwise the plural string is used; for example, 2 missing permissions use
        // quantity 2 with 2 as the argument.
        String message = missingPermissions.length == 1 && Objects.equals(missingPermissions[0], Manifest.permission.RECORD_AUDIO) ?
                AndroidUtil.getResources().getString(R.string.place_call_missing_permission_mic)
                :
                AndroidUtil.getResources().getQuantityString(R.plurals.place_call_missing_permissions, missingPermissions.length, missingPermissions.length);

        alertDialogBuilder.setMessage(message);
        DialogInterface.OnClickListener listener = (dialog,which) -> {
            // The status is re-checked when the button is tapped, not when the dialog is built.
            Permission missingPermission = Permission.fromStrings(missingPermissions);
            Permission.Status status = missingPermission.checkCurrentStatus();

            if (status.isDeniedForNow()){
                // The flag makes callback.onResult run at most once even if the request result
                // arrives repeatedly. The callback reports a fresh status check rather than
                // requestedPermissionStatus.
                AtomicBoolean ifCallbackWasCalledAlready = new AtomicBoolean(false);
                missingPermission.request(requestedPermissionStatus -> {
                    if(!ifCallbackWasCalledAlready.get()){
                        callback.onResult(missingPermission.checkCurrentStatus());
                    }
                    ifCallbackWasCalledAlready.set(true);
                });
            } else {
                // Any status other than denied-for-now is reported as DeniedPermanently before
                // PermissionActivity is opened.
                callback.onResult(Permission.Status.DeniedPermanently);
                Context ctx = AndroidUtil.getContext();
                Intent intent = new Intent(ctx, PermissionActivity.class);
                AndroidUtil.getContext().startActivity(intent);
            }
        };

        alertDialogBuilder.setPositiveButton(R.string.grant, listener);

        // Dismissing never calls the callback, so the caller gets no result on that path.
        alertDialogBuilder.setNegativeButton(R.string.dismiss, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = alertDialogBuilder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }
}
