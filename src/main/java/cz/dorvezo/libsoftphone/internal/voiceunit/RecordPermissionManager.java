package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.app.AppOpsManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

/**
 * Voice Unit Android manager delegates the decisions whether to record or not to this class.
 * The delegation is handled by the jni native implementation. This class offers the
 * connection point needed by the native implementation to determine the decision, including the
 * permission request callback registration.
 */
public class RecordPermissionManager extends VoiceUnitManager implements RecordPermissionInterrogator {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(RecordPermissionManager.class);
    /**
     * Chosen by API level once, at construction.
     */
    private final RecordPermissionInterrogator mRecordPermissionInterrogator;
    /**
     * Set by the upper layer after construction and null until then.
     */
    private cz.dorvezo.libsoftphone.permission.PermissionRequestCallback mPermissionRequestCallback;

    @JNI
    public RecordPermissionManager() {
        AppOpsManager appOpsManager = AndroidUtil.getSystemService(AppOpsManager.class);
        // The method reference reads mPermissionRequestCallback when invoked, so a callback
        // registered after construction is still used.
        mRecordPermissionInterrogator = RecordPermissionInterrogatorFactory.createRecordPermissionInterrogator(AndroidUtil.getApplicationContext(), appOpsManager, this::invokePermissionRequestCallback);
        attachChildLifecycle(mRecordPermissionInterrogator);
    }

    /**
     * Queries whether we are allowed to record audio or not.
     * Delegates to the API-level specific interrogator, which may ask for the permission.
     *
     * @param callback permission callback to invoke upon permission grant
     * @return true if we think we can actually record, false in other cases
     */
    @JNI
    @Override
    public boolean canRecordAudio(final PermissionCallback callback) {
        // This may start a permission request as a side effect. false means recording cannot start
        // now, not that permission was denied.
        final boolean canRecordAudio = mRecordPermissionInterrogator.canRecordAudio(callback);
        LOG.info("canRecordAudio: " + canRecordAudio);
        return canRecordAudio;
    }

    @JNI
    @Override
    public void recordingStopped() {
        LOG.info("recordingStopped");
        mRecordPermissionInterrogator.recordingStopped();
    }

    /**
     * Upper layer framework must register permission request callback.
     * What callback does: upper layer framework must request record audio permission using the
     * provided permission callback.
     *
     * @param callback callback that gets called upon permission request.
     */
    @JNI
    public void setPermissionRequestCallback(cz.dorvezo.libsoftphone.permission.PermissionRequestCallback callback) {
        LOG.info("setPermissionRequestCallback: got new callback");
        mPermissionRequestCallback = callback;
    }

    private void invokePermissionRequestCallback(String requiredPermission, PermissionCallback permissionCallback) {
        // Without a registered callback the request is dropped and permissionCallback is never
        // passed on.
        if (mPermissionRequestCallback == null) {
            LOG.error("invokePermissionRequestCallback: mPermissionRequestCallback is null");
            return;
        }
        LOG.info("invokePermissionRequestCallback: permission=" + requiredPermission);
        mPermissionRequestCallback.invoke(requiredPermission, permissionCallback);
    }
}
