/*
 * A dialog run as an activity, started by showDialog in a new task with the service's messenger
 * and an optional phone account in its intent. On creation it reads the messenger back and shows a
 * progress bar. With a phone account, it stacks a non-cancelable question over the progress bar.
 * It then sends MSG_SHOWN. Each message it sends carries its own messenger as replyTo, through
 * which the service later has it show the progress or finish.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telecom.PhoneAccountHandle;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;

/**
 * Shown while a call placed in the system's dialer is redirected to the app: with a phone account
 * it asks whether to call through the app or as dialed, without one it only shows the progress.
 * It talks to the redirection service through messengers (see {@link CallRedirectionDialogInterface}).
 */
public class CallRedirectionDialog extends AppCompatActivity {
    private static final Log LOG = new Log(CallRedirectionDialog.class);
    private static final String EXTRA_MESSENGER = "messenger";
    private static final String EXTRA_PHONE_ACCOUNT = "phoneAccount";

    private Messenger mService;
    private ProgressBar mProgress;
    private AlertDialog mDialog;

    /**
     * Runs on the main looper, so showProgress and finish touch the views on the UI thread.
     * Message kinds other than the two below are ignored.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case CallRedirectionDialogInterface.MSG_SHOW_PROGRESS:
                    // arg1 carries the flag as 1 or 0, the form
                    // CallRedirectionDialogInterface.showProgress sends.
                    showProgress(message.arg1 != 0);
                    break;
                case CallRedirectionDialogInterface.MSG_DISMISS:
                    finish();
                    break;
            }
        }
    });

    public static void showDialog(Context context, @Nullable PhoneAccountHandle phoneAccount, CallRedirectionDialogInterface dialogInterface) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that is not an
        // activity.
        context.startActivity(new Intent(context, CallRedirectionDialog.class)
                .putExtra(EXTRA_MESSENGER, dialogInterface.mMessenger)
                .putExtra(EXTRA_PHONE_ACCOUNT, phoneAccount)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = getIntent().getParcelableExtra(EXTRA_MESSENGER);
        mProgress = new ProgressBar(this);
        setContentView(mProgress);
        // Only whether an account is present is checked; its value is not read here.
        if (getIntent().getParcelableExtra(EXTRA_PHONE_ACCOUNT) != null) {
            // The progress bar is hidden while the question is up.
            showProgress(false);
            mDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.call_redirection_question)
                    .setPositiveButton(R.string.call_redirection_through_app, (dialog, which) -> send(CallRedirectionDialogInterface.MSG_OPTION_SELECTED, 1))
                    .setNegativeButton(R.string.call_redirection_as_dialed, (dialog, which) -> send(CallRedirectionDialogInterface.MSG_OPTION_SELECTED, 0))
                    .setCancelable(false)
                    .show();
        }
        // Sent last, after the question (if any) is shown. This gives the service the dialog's
        // messenger to reply through.
        send(CallRedirectionDialogInterface.MSG_SHOWN, 0);
    }

    private void showProgress(boolean show) {
        // Showing the progress also closes the question, so the dialog turns into a spinner.
        if (show && mDialog != null)
            mDialog.dismiss();
        mProgress.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
    }

    private void send(int what, int arg) {
        // Without a messenger in the intent, nothing is sent and no error is raised.
        if (mService == null)
            return;
        final Message message = Message.obtain(null, what, arg, 0);
        message.replyTo = mMessenger;
        try {
            mService.send(message);
        } catch (RemoteException e) {
            LOG.warning("Call redirection service is gone: %s", e);
            // With the service gone, nothing is left to dismiss the dialog, so it finishes itself.
            finish();
        }
    }
}
