package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

import java.util.Objects;

/**
 * Manager class for API 21+ requesting record permission.
 * Upon query, if the permission is not granted, permission request callback is invoked so that
 * the upper layer framework asks the user for permission.
 */
public class RecordPermissionManagerAPI21 implements RecordPermissionInterrogator {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(RecordPermissionManagerAPI21.class);

    private final PermissionRequestCallback mPermissionRequestCallback;

    /**
     * @param permissionRequestCallback must not be null, NPE thrown otherwise
     */
    public RecordPermissionManagerAPI21(PermissionRequestCallback permissionRequestCallback) {
        // Fails at construction rather than on the first permission request.
        Objects.requireNonNull(permissionRequestCallback, "permissionRequestCallback must not be null");
        mPermissionRequestCallback = permissionRequestCallback;
    }

    @Override
    public boolean canRecordAudio(PermissionCallback permissionCallback) {
        final boolean grantedToApp = grantedToApp();
        LOG.info("requestRecordPermission: grantedToApp=" + grantedToApp);
        if (grantedToApp) {
            LOG.info("requestRecordPermission: returning granted");
            return true;
        } else {
            LOG.warning("requestRecordPermission: requesting permission");
            // Returns false immediately; this call does not wait for the request to finish.
            mPermissionRequestCallback.invokePermissionRequestCallback(Manifest.permission.RECORD_AUDIO, permissionCallback);
            return false;
        }
    }

    private boolean grantedToApp() {
        return Permission.check(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * This manager keeps no per-recording state to release.
     */
    @Override
    public void recordingStopped() {
        // nothing to do here
    }
}
