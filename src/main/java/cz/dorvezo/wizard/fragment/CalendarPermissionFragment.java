/*
 * Wizard step that asks for calendar access. It is offered only when ConferencingUtil reports that
 * the conferencing feature is enabled and the inherited permission check also wants the step. The
 * constructor stores the title, description and image as fragment arguments.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;
import cz.dorvezo.util.Permissions;

public class CalendarPermissionFragment extends PermissionFragment {

    public CalendarPermissionFragment() {
        super(Permissions.CALENDAR, AndroidUtil.getResources().getString(R.string.form_permissions_calendar));
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_calendar_title);
        args.putString("text",
                AndroidUtil.getResources().getString(R.string.form_permissions_calendar_description));
        args.putInt("image", R.drawable.form_permissions_calendar);

        setArguments(args);
    }

    @Override
    public boolean shouldBeShown() {
        boolean chimeConferencingEnabled = ConferencingUtil.isChimeConferencingEnabled(AndroidUtil.getContext());
        // The conferencing check comes first, so when it is false the parent check never runs,
        // because && short-circuits.
        return chimeConferencingEnabled && super.shouldBeShown();
    }

    @Override
    public String getHiveID() {
        return "calendar_permission";
    }
}
