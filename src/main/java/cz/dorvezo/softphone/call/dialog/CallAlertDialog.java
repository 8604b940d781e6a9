package cz.dorvezo.softphone.call.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An alert of the call screen: a title, a message and up to two buttons. Subclasses act on the
 * buttons in {@link #onPositive()} and {@link #onNegative()}.
 */
public class CallAlertDialog extends DialogFragment {
    private String mTitle;
    @StringRes
    private int mMessage;
    @StringRes
    private int mPositiveButton;
    @StringRes
    private int mNegativeButton;

    public CallAlertDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CallAlertDialog setMessage(@StringRes int message) {
        mMessage = message;
        return this;
    }

    public CallAlertDialog setPositiveButton(@StringRes int text) {
        mPositiveButton = text;
        return this;
    }

    public CallAlertDialog setNegativeButton(@StringRes int text) {
        mNegativeButton = text;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(mTitle);
        // Zero means unset, since no resource has id 0; an unset message or button is left out.
        if (mMessage != 0)
            builder.setMessage(mMessage);
        if (mPositiveButton != 0)
            builder.setPositiveButton(mPositiveButton, (dialog, which) -> onPositive());
        if (mNegativeButton != 0)
            builder.setNegativeButton(mNegativeButton, (dialog, which) -> onNegative());
        // Runs after the buttons are set and before the dialog is built, so a subclass can add a
        // view or replace what was set.
        onPrepare(builder);
        return builder.create();
    }

    /**
     * Adds to the dialog what a subclass shows besides the message.
     */
    protected void onPrepare(AlertDialog.Builder builder) {
    }

    protected void onPositive() {
    }

    protected void onNegative() {
    }
}
