/*
 * Decides whether the wizard should ask for permission to schedule exact alarms and, when the user
 * agrees, opens the system settings screen that grants it. The step is offered only from Android
 * 12 on, only when keep-awake is used by a SIP account or by the incoming-calls mode, and only
 * while exact alarms still cannot be scheduled. A launcher registered in onCreate opens that
 * screen. Its callback sets a flag so the step is not offered again after the user comes back,
 * whatever they chose there.
 */
package cz.dorvezo.wizard.fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.AccountUtil;

public class AlarmPermissionFragment extends WizardFragment {
    public AlarmPermissionFragment() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.wizard_alarm_title);
        args.putString("text",
                AndroidUtil.getResources().getString(R.string.form_permissions_alarm_description));
        args.putInt("image", R.drawable.form_permissions_alarm);
        setArguments(args);
    }

    private boolean mGotIntentResult;

    @Override
    public boolean shouldBeShown() {
        // Exact-alarm access applies from API 31 (S), so on API 30, for example, the step is
        // skipped before any other check runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        // Only pop up this dialog if needed (= if at least one SIP account is configured to "keep alive all day")
        boolean anyAccountHasKeepAwake = AccountUtil.isAnyAccountKeepAwake();
        boolean keepAwakeIncomingCalls = "keepAwake".equals(GuiContext.instance().incomingCallsMode.get());
        if (!anyAccountHasKeepAwake && !keepAwakeIncomingCalls) {
            return false;
        }
        // Once the settings screen has returned, the step stays hidden even if access was refused,
        // so the user is not sent round in a loop.
        if (mGotIntentResult) {
            return false;
        }
        AlarmManager am = (AlarmManager) AndroidUtil.getSystemService(Context.ALARM_SERVICE);
        return !am.canScheduleExactAlarms();
    }

    @Override
    public boolean onAgree() {
        // The package URI points the settings screen at this app's own entry rather than at a
        // general list.
        Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + AndroidUtil.getApplicationId()));
        mActivityResultLauncher.launch(it);
        // False is returned after launching, so the step does not count as finished while the
        // system screen is open.
        return false;
    }

    ActivityResultLauncher<Intent> mActivityResultLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers must be registered before the fragment starts, hence onCreate; the callback
        // ignores the result code and only records that the screen came back.
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                activityResult -> mGotIntentResult = true);
    }

    @Override
    public String getHiveID() {
        return "alarm_permission";
    }
}
