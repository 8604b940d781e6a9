package cz.dorvezo.softphone.service;

import android.view.View;
import android.widget.ImageView;

import cz.dorvezo.gui.R;

/**
 * The in-call overlay as a button back to the call screen.
 */
public class CallActivityButtonService extends InCallOverlayService {

    @Override
    protected View getView() {
        final ImageView button = new ImageView(this);
        button.setImageResource(R.drawable.ic_phone_material_white);
        // The button shows only an icon, so screen readers read this description.
        button.setContentDescription(getString(R.string.back_to_call));
        return button;
    }
}
