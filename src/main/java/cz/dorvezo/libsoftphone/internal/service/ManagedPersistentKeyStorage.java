/*
 * Stores string key/value pairs for native callers in one app-private SharedPreferences file.
 * getValue returns null for a missing key, and setValue drops the write, whenever no context is
 * available.
 */
package cz.dorvezo.libsoftphone.internal.service;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

/**
 * A simple implementation of a persistent key/value storage.
 */
public class ManagedPersistentKeyStorage {
    private static final Log LOG = new Log(ManagedPersistentKeyStorage.class);
    private static final String SHARED_PREFERENCES_NAME = "cz.dorvezo.libsoftphone.internal.service.ManagedPersistentKeyStorage";

    /**
     * @noinspection unused
     */
    @JNI
    public ManagedPersistentKeyStorage() {
    }

    @JNI
    private String getValue(String key) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences == null) {
            LOG.error("getValue: ignoring value load for key " + key + " because shared preferences are not available");
            return null;
        }

        // A missing key gives null rather than a default.
        return sharedPreferences.getString(key, null);
    }

    @JNI
    private void setValue(String key, String value) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences == null) {
            LOG.error("setValue: ignoring value save for key " + key + " because shared preferences are not available");
            return;
        }

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting a null value removes the key, so a later getValue returns null.
        editor.putString(key, value);
        // apply writes to disk in the background, but the new value is visible to getValue at
        // once.
        editor.apply();
    }

    /**
     * Any exception is logged and turned into null, so callers take their own log-and-skip path
     * and never throw.
     */
    private SharedPreferences getSharedPreferences() {
        try {
            final Context context = AndroidUtil.getContext();
            if (context == null) {
                return null;
            }

            return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        } catch (Throwable t) {
            LOG.warning("getSharedPreferences", t);
            return null;
        }
    }

}
