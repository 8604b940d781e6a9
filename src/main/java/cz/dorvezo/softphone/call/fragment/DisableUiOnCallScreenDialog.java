/*
 * Full-screen dialog that BaseCallFragment shows over the call screen while an incoming call rings
 * with the proximity sensor covered.
 */
package cz.dorvezo.softphone.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.softphone.R;

public class DisableUiOnCallScreenDialog extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_INPUT keeps the dialog window from receiving touches or input focus, on a black
        // full-screen theme without a title bar.
        setStyle(STYLE_NO_INPUT, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disable_ui_dialog, container, false);
    }
}
