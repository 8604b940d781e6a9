package cz.dorvezo.softphone.call.dialog;

/**
 * Asks whether to send the digits that the number dialed holds after a wait.
 */
public class DtmfConfirmationDialog extends CallAlertDialog {
    private CallDialogManager.DtmfConfirmationDialogListener mListener;

    public void setDtmfConfirmationDialogListener(CallDialogManager.DtmfConfirmationDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPositive() {
        // true sends the digits; without a listener nothing happens.
        if (mListener != null)
            mListener.executeDtmf(true);
    }

    @Override
    protected void onNegative() {
        if (mListener != null)
            mListener.executeDtmf(false);
    }
}
