package cz.dorvezo.adc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * This class allows native code to run some arbitrary native method via a broadcast.
 * <p>
 * <strong>
 * Make sure this functionality is not shipped in production ways if you do not want users to be able to run arbitrary method via a broadcast.
 * </strong>
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public class DebugBroadcastNativeBridge extends ApplicationServices.ServiceImpl implements ApplicationServices.Service {

    private static final String COMMAND_EXTRA = "command";
    private static final String PARAMS_EXTRA = "params";

    @NonNull
    private static final Log LOG = new Log(DebugBroadcastNativeBridge.class);


    @Nullable
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processRequest(intent);
        }
    };

    private boolean mIsRegistered = false;

    @Override
    public void onServiceStarted() {
        super.onServiceStarted();

        startListeningIfDebug();
    }

    private void startListeningIfDebug() {
        // Listening is disabled in this build.
    }

    private void startServiceSharing() {
        if (mIsRegistered) return;
        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter(getPackageName() + ".NATIVE_DEBUG"), RECEIVER_EXPORTED);
        mIsRegistered = true;
    }

    /**
     * Ignores broadcasts without extras or without a "command" string. "params" is optional and
     * may be null.
     */
    private void processRequest(Intent intent) {
        // Any Throwable is logged, so a malformed broadcast never propagates out of onReceive.
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            @Nullable
            String command = extras.getString(COMMAND_EXTRA);
            @Nullable
            String params = extras.getString(PARAMS_EXTRA);
            if (command == null) return;

            onDebugCommand(command, params);
        } catch (Throwable e) {
            LOG.error(e);
        }
    }

    /**
     * Logs the command and adds the params after a space only when present, e.g. "Debug command
     * dump" or "Debug command dump all".
     */
    @JNI
    private static void onDebugCommand(@NonNull String command, @Nullable String params) {
        NativeBridge.log("Debug command " + command + (params == null ? "" : " " + params));
    }
}
