package cz.dorvezo.cloudsoftphone

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.ali.sm.LifecyclingServiceManager
import cz.dorvezo.commons.ref.MutableEventual
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.telecom.ConnectionService
import cz.dorvezo.util.Permissions
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the app as Android does (the Application from the manifest, then the activities that intents
 * resolve to, aliases included), with a provisioning server on this machine.
 */
object AppStart {
    val app get() = RuntimeEnvironment.getApplication()

    /** A provisioning of two accounts. */
    const val PROVISIONING = """<provisioning><provCode>demo</provCode>
        <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account>
        <account id="home"><title>Home</title><username>alice2</username><host>sip.example.org</host></account></provisioning>"""

    /** Starts the activity the intent resolves to, up to resumed. */
    fun launch(intent: Intent): Activity = controller(intent).get()

    /** Starts the activity the intent resolves to, up to resumed; its controller pauses (a settings form saves) or resumes it. */
    fun controller(intent: Intent): ActivityController<out Activity> {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: error("Nothing handles $intent")
        val activityClass = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().also { controllers[it.get()] = it }
    }

    private val controllers = WeakHashMap<Activity, ActivityController<out Activity>>()

    /** Recreates a started activity as a rotation does: its state saved, then restored in a new one. */
    fun recreate(activity: Activity): Activity =
        controllers.remove(activity)!!.recreate().also { controllers[it.get()] = it }.get().also { idle() }

    /** Starts the launcher's activity, then those it starts; returns the one that stays. */
    fun start(server: ProvisioningServer? = null): Activity {
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        server?.let { CloudphoneContext.instance().provisioningUrl.set(it.url) }
        return follow() ?: splash
    }

    /**
     * Starts an app provisioned with the XML whose welcome wizard is done and whose permissions are granted: it opens
     * at home. Binding the SDK's phone-call service during calls gets it, as on a device.
     */
    fun startProvisioned(provisioning: String): Activity {
        provision(provisioning)
        return start()
    }

    /** Provisions the app as startProvisioned does, without starting an activity (a broadcast may start it). */
    fun provision(provisioning: String) {
        newProcess()
        val data = app.getDir("data", Context.MODE_PRIVATE)
        File(data, "provisioning.xml").writeText(provisioning)
        File(data, "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, *Permissions.PHONE.permissionStrings)
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
    }

    /**
     * Forgets the SDK's services, process elevation, Telecom's connection service, WorkManager and the activity
     * lifecycle tracker that an earlier test's app left (Robolectric keeps statics).
     */
    private fun newProcess() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        (field(SDKServices::class.java, "sRunning").get(null) as AtomicBoolean).set(false)
        val services = SDKServices.getLifecyclingServiceManagerUnsafe()
        (field(LifecyclingServiceManager::class.java, "mInstances").get(services) as MutableMap<*, *>).clear()
        field(LifecyclingServiceManager::class.java, "mState").set(services, LifecyclingServiceManager.State.Initialized)
        field(ElevationStateManager::class.java, "sInstance").set(null, null)
        field(ConnectionService::class.java, "sInstance").set(null, null)
        field(PrivilegedManager::class.java, "sPrivilegedManager").set(null, null)
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { field(WorkManagerImpl::class.java, it).set(null, null) }
        field(MutableEventual::class.java, "mHasValue").set(LifecycleTracker.getEventualInstance(), false)
    }

    /** Starts the activities started since; returns the last that is not finishing. */
    fun follow(): Activity? {
        var shown: Activity? = null
        while (true) {
            idle()
            val next = shadowOf(app).nextStartedActivity ?: return shown
            val activity = launch(next)
            if (!activity.isFinishing) shown = activity
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (work of other threads posts to it). */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** The texts of the visible text views (a hint where the field is empty). */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.toString())
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * A cloud provisioning server: it answers a login (the cloud ID, user name and password posted) with
 * the provisioning of the cloud ID: "demo" takes alice/secret, "public" any user name and no password.
 * It also serves the file of a remote provisioning link (provlink), with carol's account.
 */
class ProvisioningServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://localhost:${server.address.port}/provisioning"
    /** a remote provisioning link to the file */
    val link get() = "provlink://localhost:${server.address.port}/link.xml"
    /** how many logins it answered */
    @Volatile var logins = 0

    init {
        server.createContext("/provisioning") { exchange ->
            logins++
            val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val (status, body) = when {
                form["cloud_id"] == "demo" && form["cloud_username"] == "alice" && form["cloud_password"] == "secret" ->
                    200 to provisioning("alice")
                form["cloud_id"] == "public" && form["cloud_username"] != null && form["cloud_password"] == null ->
                    200 to provisioning(form["cloud_username"]!!)
                form["cloud_id"] == "demo" -> 401 to ""
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.createContext("/link.xml") { exchange ->
            val bytes = """<provisioning><provCode>demo</provCode>
                <account id="office"><title>Office</title><username>carol</username><host>sip.example.net</host></account>
            </provisioning>""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun provisioning(user: String) = """<provisioning>
        <initialWizardSteps>EULA,MicrophonePermission,PhonePermission</initialWizardSteps>
        <account id="work"><title>Work</title><username>$user</username><host>sip.example.com</host></account>
        <account id="home"><title>Home</title><username>$user-home</username><host>sip.example.org</host></account>
    </provisioning>"""

    override fun close() = server.stop(0)
}
