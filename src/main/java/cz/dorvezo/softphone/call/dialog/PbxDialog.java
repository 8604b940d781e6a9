package cz.dorvezo.softphone.call.dialog;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks the user to confirm the other party of a ZRTP secured call (or the PBX in the middle) under
 * a name the user may change: confirming marks the short authentication string verified.
 */
public class PbxDialog extends CallAlertDialog {
    private CallDialogManager.PbxDialogListener mListener;
    private String mId;
    private EditText mIdField;

    public void setPbxDialogListener(CallDialogManager.PbxDialogListener listener) {
        mListener = listener;
    }

    public PbxDialog setId(String id) {
        mId = id;
        return this;
    }

    @Override
    protected void onPrepare(AlertDialog.Builder builder) {
        // Created only when the dialog is built; onPositive reads the name from it.
        mIdField = new EditText(requireContext());
        mIdField.setText(mId);
        builder.setView(mIdField);
    }

    @Override
    protected void onPositive() {
        if (mListener != null)
            mListener.onSaSVerified(mIdField.getText().toString().trim(), true);
    }

    @Override
    protected void onNegative() {
        // Declining passes no name and false.
        if (mListener != null)
            mListener.onSaSVerified(null, false);
    }
}
