/*
 * A full-screen dialog that explains why a named permission is needed and offers continue and
 * retry actions. When the permission is marked prohibited, an extra explanation is appended and
 * the retry button becomes a settings button. Button taps go to a Listener, supplied either
 * through the factory or by a host that implements the interface. Each tap then dismisses the
 * dialog.
 */
package cz.dorvezo.wizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;

public class ClarificationDialog extends DialogFragment {

    /**
     * The flag and name travel in the arguments bundle, but the listener is only held in a field
     * and is not part of the arguments.
     */
    public static ClarificationDialog newInstance(boolean isProhibited, String permissionName, Listener listener){
        ClarificationDialog dialog = new ClarificationDialog();

        Bundle args = new Bundle();
        args.putBoolean(KEY_PROHIBITED, isProhibited);
        args.putString(KEY_PERMISSION_NAME, permissionName);
        dialog.setArguments(args);
        dialog.setListener(listener);

        return dialog;
    }

    protected static final String KEY_PROHIBITED = "isProhibited";
    protected static final String KEY_PERMISSION_NAME = "permissionName";

    private Listener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.wizard_clarification, container, false);

        boolean isProhibited = false;
        String permissionName = null;
        Bundle args = getArguments();

        // Without arguments the dialog falls back to not prohibited and a null permission name in
        // the description.
        if (args != null){
            isProhibited = args.getBoolean(KEY_PROHIBITED);
            permissionName = args.getString(KEY_PERMISSION_NAME);
        }

        TextView title = dialog.findViewById(R.id.title);
        TextView description = dialog.findViewById(R.id.description);
        Button left = dialog.findViewById(R.id.left);
        Button right = dialog.findViewById(R.id.right);

        title.setText(AndroidUtil.getResources().getString(R.string.wizard_clarification_title));

        // The permission name is formatted into the description string.
        String text = AndroidUtil.getResources().getString(R.string.wizard_clarification_description, permissionName);
        description.setText(text);

        left.setOnClickListener((v) -> {
            mListener.onClarificationContinue();
            dismiss();
        });

        right.setOnClickListener((v) -> {
            mListener.onClarificationRetry();
            dismiss();
        });

        // In the prohibited case the right button's retry listener is replaced, so that button
        // only reports settings.
        if (isProhibited){
            text = text + "\n" + AndroidUtil.getResources().getString(R.string.wizard_clarification_description_prohibited);
            description.setText(text);
            right.setText(R.string.settings);
            right.setOnClickListener((v) -> {
                mListener.onClarificationSettings();
                dismiss();
            });
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog; otherwise the window is
        // stretched to fill the screen.
        if (dialog != null){
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A listener passed to newInstance takes priority; the host is only used when no listener
        // is set and it implements the interface.
        if (mListener == null && context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    private void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onClarificationSettings();
        void onClarificationRetry();
        void onClarificationContinue();
    }

}
