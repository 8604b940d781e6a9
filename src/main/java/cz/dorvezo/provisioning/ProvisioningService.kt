/*
 * Declares the initialization-level application service for reading provisioning XML, cloud id and
 * troubleshooting settings, checking provisioning and test status, and reprovisioning or clearing.
 */
package cz.dorvezo.provisioning

import cz.dorvezo.ali.Xml
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import cz.dorvezo.util.TroubleshootingSetting

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface ProvisioningService: ApplicationServices.Service {
    fun getProvisioningXml(): Xml?
    fun getCurrentCloudId(): String?
    fun getTroubleshootingSetting(): TroubleshootingSetting?
    fun isProvisioned(): Boolean
    fun reprovision()
    /**
     * Both XML arguments default to null, so callers may pass either, both or neither.
     */
    fun onProvisioned(extProv: Xml? = null, globalExtProv: Xml? = null)
    fun clearProvisioning()
    fun isTestBuild(): Boolean
    fun isTestProvisioning(): Boolean
}
