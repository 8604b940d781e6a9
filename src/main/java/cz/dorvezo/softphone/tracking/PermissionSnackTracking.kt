/*
 * Submits a missing-permission Event each time the snackbar it is attached to is shown, with the
 * permission text as the detail; tracking calls are delegated to the wrapped TrackingService.
 */
package cz.dorvezo.softphone.tracking

import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingService.Data
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract.MISSING_PERMISSION

class PermissionSnackTracking(
    tracking: TrackingService,
    private val permission: String
) : Snackbar.Callback(),
    TrackingService by tracking {

    /**
     * Joins all platform permission strings of a Permission with semicolons, so strings a and b
     * are sent as "a;b".
     */
    constructor(
        tracking: TrackingService,
        permission: Permission
    ) : this(tracking, permission.permissionStrings.joinToString(";"))

    override fun onShown(sb: Snackbar?) {
        submitData(
            Data(TrackingType.Event, MISSING_PERMISSION)
                .addDetail(MISSING_PERMISSION, permission)
        )
    }
}
