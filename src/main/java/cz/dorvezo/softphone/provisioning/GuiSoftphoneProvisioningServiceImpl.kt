/*
 * Acts as a provisioning service that always reports itself as provisioned and reads its
 * provisioning XML from a bundled asset instead of a server. Each call to getProvisioningXml opens
 * and parses that asset again, so nothing is cached. The test flags and troubleshooting setting
 * keep their defaults because nothing in this class assigns them, and the callbacks for
 * reprovisioning, clearing and provisioning results do nothing.
 */
package cz.dorvezo.softphone.provisioning

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.support.service.AssetService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.TroubleshootingSetting

open class GuiSoftphoneProvisioningServiceImpl : ApplicationServices.ServiceImpl(), ProvisioningService {

    override fun isTestBuild(): Boolean = isTestBuild
    override fun isTestProvisioning(): Boolean = isTestProvisioning
    override fun getTroubleshootingSetting(): TroubleshootingSetting? = troubleshootingSetting
    override fun isProvisioned(): Boolean = isProvisioned
    override fun getCurrentCloudId(): String? = ""
    override fun getProvisioningXml(): Xml? = findLocalProvisioning()
    override fun onProvisioned(extProv: Xml?, globalExtProv: Xml?) {}
    override fun reprovision() {}
    override fun clearProvisioning() { }

    /**
     * Only opening the asset is wrapped, so a missing file is logged and gives null, while a parse
     * error from Xml.parse still propagates to the caller.
     */
    private fun findLocalProvisioning(): Xml? =
        runCatching { Embryo.getService(AssetService::class.java).open(PROVISIONING_FILE_NAME) }
            .onFailure { LOG.error("No local provisioning found : $it.") }
            .getOrNull()?.let(Xml::parse)

    private var isTestBuild: Boolean = false
    private var isTestProvisioning: Boolean = false
    private var troubleshootingSetting: TroubleshootingSetting? = null
    private val isProvisioned: Boolean = true

    companion object {
        private val LOG = Log(GuiSoftphoneProvisioningServiceImpl::class.java)
        /**
         * JvmStatic with protected visibility lets subclasses, including Java ones, refer to the
         * asset name.
         */
        @JvmStatic
        protected val PROVISIONING_FILE_NAME = "provisioning.xml"
    }

}
