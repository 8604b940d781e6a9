/*
 * Decides when to prompt the user about Android battery optimization and opens the system settings
 * screens for it, using the ignore and manage intents from the inherited getters.
 * shouldShowDialogOnHomeScreen combines the wizard and keep-awake check, the power manager state
 * and a countdown stored in private SharedPreferences, so the home-screen prompt appears once
 * after several qualifying checks. initCounter restarts that countdown.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.startup.Embryo;

public class BatteryOptimizationUtil extends cz.dorvezo.libsoftphone.internal.BatteryOptimizationUtil {

    public static final String BATTERY_OPTIMIZATION_COUNTER_PREF_KEY = "BATTERY_OPTIMIZATION_COUNTER_PREF_KEY";
    public static final String BATTERY_OPTIMIZATION_PREF_NAME = "BATTERY_OPTIMIZATION_PREF_NAME";
    /**
     * Countdown start value, also used when no counter has been stored yet.
     */
    private static final int DEFAULT_COUNTER_VALUE = 3;

    public static void launchIgnoreFlow() {
        // A current activity is needed to start the settings screen; without one the flow does
        // nothing.
        Activity activity = Activity.getLast();
        if(activity == null) {
            return;
        }
        Intent ignoreIntent = getIgnoreIntent();

        // An intent without an action cannot be launched, so the flow stops there.
        if(ignoreIntent.getAction() == null) {
            return;
        }

        // print info text about which app to choose if request intent IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        if(ignoreIntent.getAction().equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
            final String appName = ApplicationUtil.getApplicationName();
            String text = AndroidUtil.getResources().getString(R.string.wizard_battery_optimization_guide, appName);
            ToastUtil.longToast(text);
        }
        activity.startActivity(ignoreIntent);
    }

    public static void launchResetFlow() {
        Activity activity = Activity.getLast();
        if(activity == null) {
            return;
        }

        Intent manageIntent = getManageIntent();

        // to prevent crashes !
        if(manageIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(manageIntent);
        }
    }

    public static boolean shouldShowBatteryOptimizationsDialog()
    {
        // Both conditions are needed: the wizard must list the battery step, and keep-awake must
        // be the global incoming-calls mode or be in use on any account.
        return Instance.preferences.initialWizardSteps.get().contains("IgnoreBatteryOptimization") &&
                ("keepAwake".equals(GuiContext.instance().incomingCallsMode.get()) || AccountUtil.isAnyAccountKeepAwake());
    }

    public static boolean isBatteryOptimizationsEnabled() {
        Context context = Embryo.getApplicationCtx();
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        Intent ignoreIntent = getIgnoreIntent();

        // True only when the app is not exempted and the ignore screen can be opened; a device
        // with no handler for that intent reports false.
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName()) &&
                ignoreIntent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean shouldShowDialogOnHomeScreen()
    {
        boolean permission = shouldShowBatteryOptimizationsDialog();
        boolean shouldShowDialog = false;
        // Each qualifying call decrements the counter while it is 0 or more, and only the call
        // that sees 0 shows the dialog: 3→2, 2→1, 1→0, then 0 shows it and moves to -1, which ends
        // further prompts until initCounter.
        if (permission && getCounter() >= 0 && isBatteryOptimizationsEnabled())
        {
            if (getCounter() == 0)
            {
                shouldShowDialog = true;
            }
            decrementCounter();
        }
        return shouldShowDialog;
    }

    public static void initCounter() {
        setCounter(DEFAULT_COUNTER_VALUE);
    }

    private static void setCounter (int counter)
    {
        // apply writes to disk asynchronously, but later getCounter reads already see the new
        // in-memory value.
        getBatteryOptimizationPref().edit().putInt(BATTERY_OPTIMIZATION_COUNTER_PREF_KEY, counter).apply();
    }

    private static void decrementCounter ()
    {
        setCounter(getCounter() - 1);
    }

    private static int getCounter ()
    {
        return getBatteryOptimizationPref().getInt(BATTERY_OPTIMIZATION_COUNTER_PREF_KEY, DEFAULT_COUNTER_VALUE);
    }

    private static SharedPreferences getBatteryOptimizationPref ()
    {
        Context context = AndroidUtil.getContext();
        return context.getSharedPreferences(BATTERY_OPTIMIZATION_PREF_NAME, Context.MODE_PRIVATE);
    }
}
