/*
 * Shows two badges on the main screen, one for do-not-disturb and one for auto answer, each
 * visible only when that feature is on for the given account. checkForDndAndAuto asks the library
 * for DND and the account utilities for auto answer. It then passes either the account ID or null
 * to a shared helper that sets the badge's visibility and background opacity.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.AccountUtil;

/**
 * A view to show the dnd and auto answer mode on the main screen.
 */
public class DndAutoView extends LinearLayout {
    /**
     * Alpha values for the badge background: fully opaque and about half.
     */
    private static final int FULL_OPAQUE_BG = 255;
    private static final int HALF_OPAQUE_BG = 128;

    private final TextView mDndView;
    private final TextView mAutoView;

    public DndAutoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dnd_auto_view, this);
        mDndView = findViewById(R.id.txt_dnd);
        mAutoView = findViewById(R.id.txt_auto);
    }

    /**
     * Displays the dnd and auto answer statuses of the current account
     */
    public void checkForDndAndAuto(String currentAccountID) {
        // An empty or null ID leaves both badges as they were.
        if (TextUtils.isEmpty(currentAccountID)) {
            return;
        }
        checkDnd(currentAccountID, (Instance.Registration.isDndActive(currentAccountID)) ?
                currentAccountID : null);
        checkAutoAnswer(currentAccountID, (AccountUtil.isAutoAnswerEnabled(currentAccountID)) ?
                currentAccountID : null);
    }

    private void checkDnd(String currentAccountID, String dndAccountID) {
        adjustView(mDndView, currentAccountID, dndAccountID);
    }

    private void checkAutoAnswer(String currentAccountID, String autoAccountID) {
        adjustView(mAutoView, currentAccountID, autoAccountID);
    }

    private void adjustView(View view, String currentAccountID, String affectedAccountID) {
        // A null or empty affected ID hides the badge. Callers here pass either the current ID or
        // null, so a shown badge always gets the opaque background.
        if (!TextUtils.isEmpty(affectedAccountID)) {
            view.setVisibility(View.VISIBLE);
            adjustViewBg(view, currentAccountID.equals(affectedAccountID));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void adjustViewBg(View view, boolean opaque) {
        final Drawable bg = view.getBackground();
        if (bg != null) {
            // mutate() gives this view its own drawable state, so the alpha change does not spread
            // to other users of the same resource.
            bg.mutate().setAlpha(opaque ? FULL_OPAQUE_BG : HALF_OPAQUE_BG);
            view.setBackground(bg);
        }
    }

}
