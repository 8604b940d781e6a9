package cz.dorvezo.providers

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The providers a user can pick a SIP account from, as a server lists them.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface ProvidersInfoService : ApplicationServices.Service {
    /**
     * A provider: its title, the address of its icon, and its account as XML and as JSON.
     */
    data class ProviderInfo(
        val title: String,
        val iconUrl: String,
        val originalXml: String,
        val originalJSON: String
    )

    /**
     * Whether there is a list to download.
     */
    val isProvidesInfoAvailable: Boolean

    /**
     * Downloads the list; blocks while it does.
     *
     * @return the providers, or null when the list could not be read
     */
    fun downloadProvidersInfo(): List<ProviderInfo>?
}
