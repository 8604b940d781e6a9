/*
 * Lets page JavaScript open the QR code scanner and passes the scanned strings to the given
 * callback. Building the object makes it observe the owner's lifecycle. The owner's onCreate then
 * registers the result launcher. Until that happens, or when the owner is neither an activity nor
 * a fragment, openQrScanner still asks for the camera permission but launches nothing.
 */
package cz.dorvezo.qrcode

import android.webkit.JavascriptInterface

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import cz.dorvezo.libsoftphone.permission.Permission

class QrScannerJsInterface(
    lifecycleOwner: LifecycleOwner,
    private val resultCallback: ActivityResultCallback<MutableList<String>>
) : DefaultLifecycleObserver {

    private var qrScannerLauncher: ActivityResultLauncher<Void?>? = null

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // A fragment uses its host activity's registry, and requireActivity throws if the fragment
        // is not attached. Any other owner returns early and leaves the launcher null.
        val activityResultRegistry = when (owner) {
            is ComponentActivity -> owner.activityResultRegistry
            is Fragment -> owner.requireActivity().activityResultRegistry
            else -> null
        } ?: return
        // The registry key is this instance's default toString, so each instance gets its own
        // entry.
        qrScannerLauncher = activityResultRegistry.register(
            toString(),
            owner,
            QRCodeActivity.Contract(),
            resultCallback
        )
    }

    @JavascriptInterface
    fun openQrScanner() {
        Permission.fromStrings("android.permission.CAMERA").request { result ->
            if (result.allGranted()) {
                // The scanner launches only when every requested permission is granted and a
                // launcher exists.
                qrScannerLauncher?.launch(null)
            }
        }
    }

    companion object {
        const val NAME = "softphoneJsInterface"
    }
}
