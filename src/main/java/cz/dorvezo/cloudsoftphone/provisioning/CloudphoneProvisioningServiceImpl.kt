/*
 * Supplies Cloudphone-specific provisioning behaviour on top of
 * GuiSoftphoneProvisioningServiceImpl. Provisioning state is kept as a file in the app's private
 * "data" directory, and CloudphoneContext supplies the cloud ID and the release secret check.
 * acquireDependencies must run before getTroubleshootingSetting, because it sets the lateinit
 * InitialScreenService. After provisioning, onProvisioned stores the external provisioning,
 * reloads the theme and asks the startup handler to move to the Ready lifecycle state. reprovision
 * passes the work to native code and reports the result to the user.
 */
package cz.dorvezo.cloudsoftphone.provisioning

import android.content.ComponentName
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.app.Activity
import cz.dorvezo.cloudsoftphone.InitialDownloader
import cz.dorvezo.cloudsoftphone.R
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.internal.GlobalComponentStateObserver
import cz.dorvezo.softphone.provisioning.GuiSoftphoneProvisioningServiceImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import cz.dorvezo.theme.Theme
import cz.dorvezo.theme.ThemeUtil
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.TroubleshootingSetting
import cz.dorvezo.util.ViewUtil
import java.io.File

/**
 * Cloudphone implementation of GuiSoftphoneProvisioningService
 */
class CloudphoneProvisioningServiceImpl :
    GuiSoftphoneProvisioningServiceImpl() {

    /**
     * Set only in acquireDependencies; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var initialScreenService: InitialScreenService

    /**
     * Recomputed on each access; getDir with mode 0 resolves a private app directory and creates
     * it when it is missing.
     */
    private val provisioningFile: File
        get() = File(getDir("data", 0), PROVISIONING_FILE_NAME)

    override fun isTestBuild(): Boolean {
        // A build whose release secret does not match the one checked by CloudphoneContext counts
        // as a test build.
        return !CloudphoneContext.releaseSecretMatches(AndroidUtil.getReleaseSecret())
    }

    /**
     * Test provisioning is marked by a cloud ID ending with "*"
     */
    override fun isTestProvisioning(): Boolean {
        // Until the Instance is initialized the cloud ID is not read and provisioning is reported
        // as not test; once initialized, a code such as "ABC*" returns true.
        if (Instance.isInitialized()) {
            val cloudId: String = CloudphoneContext.instance().provCode.get()
            return cloudId.endsWith("*")
        }
        return false
    }

    override fun getTroubleshootingSetting(): TroubleshootingSetting {
        return initialScreenService.initialScreen.troubleshooting.toTroubleshootingSetting()
    }

    override fun getProvisioningXml(): Xml? {
        return Xml.load(provisioningFile)
    }

    override fun isProvisioned(): Boolean {
        val downloaderActive =  GlobalComponentStateObserver.getInstance().isActive(
            InitialDownloader::class.java
        )

        // While InitialDownloader is active, the service reports not provisioned even if the file
        // already exists; otherwise the file's existence alone decides.
        if (downloaderActive){
            LOG.debug("We are currently downloading provisioning.")
            return false
        }
        return provisioningFile.exists()
    }

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        // The superclass dependencies are acquired first, then the InitialScreenService that
        // getTroubleshootingSetting reads.
        super.acquireDependencies(resolver)
        initialScreenService = resolver.getService(InitialScreenService::class.java)
    }

    override fun onProvisioned(extProv: Xml?, globalExtProv: Xml?) {
        // Save external provisioning to CloudphoneContext so that parameters can be retrieved
        // from it.
        CloudphoneContext.setExternalProvisioning(extProv)
        CloudphoneContext.setGlobalExternalProvisioning(globalExtProv)
        // The theme is extracted from the downloaded zip before the reload, so the reload can pick
        // up the new files.
        ThemeUtil.extract(CloudphoneContext.getDownloadedThemeZip())
        Theme.instance().reload()

        // Requests the startup lifecycle upgrade to Ready, identified by this service's component
        // name.
        Embryo.startupHandler
            .requireLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(this, javaClass))


        CloudphoneContext.instance().ensureTelephonyComponentsInValidState();
        CloudphoneContext.instance().ensureICMInValidState();
    }

    @Synchronized
    override fun reprovision() {
        CloudphoneProvisioningServiceNative.reprovision({ success: Boolean ->
            LOG.debug("reprovisioning done, result: " + (if (success) "success" else "failed"))
            // The theme is reloaded whether reprovisioning succeeded or failed.
            Theme.instance().reload()

            val c = AndroidUtil.getContext()
            // An Activity whose content view is, or sits directly inside, a CoordinatorLayout
            // shows a long Snackbar; an Activity without such a view shows nothing, and any other
            // context gets a long toast.
            if (c is Activity) {
                val view = c.contentView
                if (view != null && (view is CoordinatorLayout || view.parent is CoordinatorLayout)) {
                    val snackbar = Snackbar.make(
                        view,
                        if (success) R.string.reprovisioning_successfully_completed else R.string.reprovisioning_failed,

                        Snackbar.LENGTH_LONG
                    )
                    ViewUtil.applyFontToSnackbar(snackbar)
                    snackbar.show()
                }
            } else {
                ToastUtil.longToast(if (success) R.string.reprovisioning_successfully_completed else R.string.reprovisioning_failed)
            }
        })
    }

    override fun clearProvisioning() {
        // Once the file is deleted, isProvisioned returns false.
        provisioningFile.delete()
    }

    override fun getCurrentCloudId(): String {
        // Returns the raw provisioning code, including any trailing "*" that marks test
        // provisioning.
        return CloudphoneContext.instance().provCode.get()
    }

    companion object {
        private val LOG = Log(CloudphoneProvisioningServiceImpl::class.java)
    }
}
