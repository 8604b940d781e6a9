/*
 * A runtime-level service that, while the traffic-logging preference is on, keeps an exported
 * broadcast receiver registered and writes the current SIP log text to the file named by the
 * "file_path" extra. At runtime start it subscribes to settings changes and applies the preference
 * once. Later changes re-check registration, and mIsRegistered keeps register and unregister from
 * repeating.
 */
package cz.dorvezo.adc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.io.File;
import java.io.FileWriter;

/**
 * This listens to an intent asking to write the current SIP traffic log to a file.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class SendSipLogToADCService extends ApplicationServices.ServiceImpl implements ApplicationServices.Service {

    @NonNull
    private static final Log LOG = new Log(SendSipLogToADCService.class);

    /**
     * A string, representing the file path where to save the output, inside the app's external files folder
     */
    private static final String FILE_PATH_EXTRA = "file_path";


    /**
     * Each matching broadcast is handed straight to processSipLogSendRequest.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processSipLogSendRequest(intent);
        }
    };

    private final Listeners.OnSettingsChanged mOnSettingsChangedListener = () -> {
        // Changes to other settings are ignored.
        if (Instance.preferences.trafficLogging.hasChanged()) {
            startOrStopSharingFromPrefKeys();
        }
    };

    /**
     * Without this flag a repeated stop would unregister a receiver that is not registered, which
     * throws IllegalArgumentException.
     */
    private boolean mIsRegistered = false;

    @Override
    protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> resolver) {
        // The listener is disposed when the service stops.
        disposeWhenStopped(resolver.getService(SDKListenersService.class)
                .register(mOnSettingsChangedListener));
        startOrStopSharingFromPrefKeys();
    }

    private void startOrStopSharingFromPrefKeys() {
        if (Instance.preferences.trafficLogging.get()) {
            startServiceSharing();
        } else {
            stopServiceSharing();
        }
    }

    private void startServiceSharing() {
        if (mIsRegistered) return;
        // The action is the package name plus ".SEND_SIP_LOG_TO_ADC". It is exported, so other
        // apps can send it.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(getPackageName() + ".SEND_SIP_LOG_TO_ADC"), RECEIVER_EXPORTED);
        mIsRegistered = true;
    }

    private void stopServiceSharing() {
        if (!mIsRegistered) return;
        unregisterReceiver(receiver);
        mIsRegistered = false;
    }

    private void processSipLogSendRequest(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            String filePath = extras.getString(FILE_PATH_EXTRA, null);
            if (filePath == null) return;

            String value = Instance.Log.get();
            if (value == null) return;
            File f = new File(filePath);
            File folder = getExternalFilesDir(null);
            // Canonical paths resolve ".." and symlinks. The separator suffix rejects the folder
            // itself and siblings such as ".../files2" when the folder is ".../files".
            if (folder == null || !f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) return;
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return;
                }
            }

                // FileWriter overwrites earlier content, and try-with-resources closes it even on
                // failure.
                try (FileWriter writer = new FileWriter(f)) {
                    writer.append(value);
                }
        } catch (Throwable e) {
            // Failures such as a missing parent directory are logged and never reach the receiver.
            LOG.error(e);
        }

    }


}
