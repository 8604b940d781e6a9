package cz.dorvezo.cloudsoftphone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start command (`mvn -B test -Dtest=StartApp`): starts the app as Android does, with a
 * provisioning server on this machine, and shows what a new user sees: the activity, its texts and a
 * screenshot in target/start.png. With -Dstart.login=cloudId:user:password it then logs in
 * (the server knows demo:alice:secret) and shows the next screen as well.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() = ProvisioningServer().use { server ->
        var shown = AppStart.start(server)
        show(shown, "start")
        val login = System.getProperty("start.login")
        if (login != null && shown is LoginActivity) {
            // The two empty strings pad a short value so three names always destructure.
            // "demo:alice" gives an empty password. take(3) drops anything after a third colon, so
            // a password containing ':' is cut at it.
            val (cloudId, user, password) = (login.split(':') + listOf("", "")).take(3)
            shown.findViewById<EditText>(R.id.login_cloud_id).setText(cloudId)
            shown.findViewById<EditText>(R.id.login_username).setText(user)
            shown.findViewById<EditText>(R.id.login_password).setText(password)
            shown.findViewById<Button>(R.id.login_button).performClick()
            // A stable val for the lambda below, since shown is a var that is reassigned.
            val loginScreen = shown
            // Waits for either outcome: a started activity on success, or a shown login_error on
            // failure. Otherwise a rejected login would never end the wait.
            AppStart.idleUntil { shadowOf(AppStart.app).peekNextStartedActivity() != null
                    || loginScreen.findViewById<android.view.View>(R.id.login_error).isShown }
            // Stays on the login screen when nothing was started.
            shown = AppStart.follow() ?: shown
            show(shown, "login")
        }
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("Activity: ${activity.componentName.className}")
        AppStart.texts(root).forEach { println("  $it") }
        // createBitmap throws on a zero size, which an activity without layout has.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        // target/ may not exist yet.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
