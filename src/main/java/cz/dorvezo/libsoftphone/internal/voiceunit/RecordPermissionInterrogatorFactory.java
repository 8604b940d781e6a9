/*
 * Chooses the record-permission interrogator by platform level. API 23 and later get
 * RecordPermissionManagerAPI23 with the context, AppOpsManager and callback. Older devices get
 * RecordPermissionManagerAPI21, which takes only the callback.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public final class RecordPermissionInterrogatorFactory {
    /**
     * Private constructor to prevent instantiation
     */
    private RecordPermissionInterrogatorFactory() {
    }

    public static RecordPermissionInterrogator createRecordPermissionInterrogator(Context context, AppOpsManager appOpsManager, RecordPermissionInterrogator.PermissionRequestCallback permissionRequestCallback) {
        // The context and AppOpsManager are used only on this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new RecordPermissionManagerAPI23(context, appOpsManager, permissionRequestCallback);
        } else {
            return new RecordPermissionManagerAPI21(permissionRequestCallback);
        }
    }
}
