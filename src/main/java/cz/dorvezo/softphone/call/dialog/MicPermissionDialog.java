package cz.dorvezo.softphone.call.dialog;

/**
 * Tells that the microphone may not be used, and offers the app's system settings to allow it.
 */
public class MicPermissionDialog extends CallAlertDialog {
    private CallDialogManager.MicPermissionDialogListener mListener;

    public void setMicPermissionDialogListener(CallDialogManager.MicPermissionDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPositive() {
        // Only the positive button acts; the negative one just closes.
        if (mListener != null)
            mListener.showSystemSettings();
    }
}
