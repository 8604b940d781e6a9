package cz.dorvezo.softphone.call.dialog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cz.dorvezo.ali.Log;

/**
 * The redirection service's side of the {@link CallRedirectionDialog}: the dialog reports that it
 * shows and the option the user picks, each with its messenger, through which this side has it
 * show the progress and go away.
 */
public abstract class CallRedirectionDialogInterface {
    private static final Log LOG = new Log(CallRedirectionDialogInterface.class);

    /**
     * These codes are shared with CallRedirectionDialog and must mean the same on both sides.
     */
    static final int MSG_SHOWN = 1;
    static final int MSG_OPTION_SELECTED = 2;
    static final int MSG_SHOW_PROGRESS = 3;
    static final int MSG_DISMISS = 4;

    /**
     * Handled on the main thread; replyTo of each message is the dialog's own messenger.
     */
    final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SHOWN:
                    // Pass this messenger on to showProgress or dismiss to reach this dialog.
                    onShowDialog(message.replyTo);
                    break;
                case MSG_OPTION_SELECTED:
                    // arg1 is 1 for through the app and 0 for as dialed.
                    onOptionSelected(message.arg1 != 0, message.replyTo);
                    break;
            }
        }
    });

    /**
     * The user picked whether to place the call through the app ({@code proceed}) or as dialed.
     */
    public abstract void onOptionSelected(boolean proceed, Messenger service);

    /**
     * The dialog shows.
     */
    public void onShowDialog(Messenger service) {
        LOG.debug("Call redirection dialog shown");
    }

    public void showProgress(boolean show, Messenger service) {
        send(service, Message.obtain(null, MSG_SHOW_PROGRESS, show ? 1 : 0, 0));
    }

    public void dismiss(Messenger service) {
        send(service, Message.obtain(null, MSG_DISMISS));
    }

    private static void send(Messenger service, Message message) {
        try {
            // A failure is only logged, since the dialog may already have finished.
            service.send(message);
        } catch (RemoteException e) {
            LOG.warning("Call redirection dialog is gone: %s", e);
        }
    }
}
