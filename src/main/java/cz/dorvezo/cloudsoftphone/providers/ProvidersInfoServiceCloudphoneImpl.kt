/*
 * Reads the provider list address from a preference, downloads the XML found there and turns each
 * account element that has title, icon and json children into a provider entry. Elements missing
 * any of the three are logged and dropped.
 */
package cz.dorvezo.cloudsoftphone.providers

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.providers.ProviderContentDownloader
import cz.dorvezo.providers.ProvidersInfoService
import cz.dorvezo.startup.ApplicationServices

/**
 * The provider list of Cloud Softphone: `<accounts><account><title/><icon/><json/></account>...</accounts>`,
 * downloaded from the address the provisioning gives in the setting [PROVIDERS_URL_KEY].
 */
class ProvidersInfoServiceCloudphoneImpl : ProvidersInfoService, ApplicationServices.ServiceImpl() {
    private val providersUrl = Instance.preferences.Key(PROVIDERS_URL_KEY, "")

    /**
     * An empty string, which is also the key's default, means no address has been provisioned.
     */
    override val isProvidesInfoAvailable: Boolean
        get() = providersUrl.get().isNotEmpty()

    /**
     * Returns null when no address is set or when the download gives null. An empty list means the
     * document had no usable account elements. Each entry also carries the full element text next
     * to its parts.
     */
    override fun downloadProvidersInfo(): List<ProvidersInfoService.ProviderInfo>? {
        if (!isProvidesInfoAvailable) {
            return null
        }
        return ProviderContentDownloader(providersUrl.get(), GuiContext.instance().userAgent)
            .downloadXml()?.children
            ?.filter { it.name == "account" }
            ?.mapNotNull { parseProvider(it) }
    }

    private fun parseProvider(provider: Xml): ProvidersInfoService.ProviderInfo? {
        val title = provider.getChildValue("title")
        val icon = provider.getChildValue("icon")
        val json = provider.getChildValue("json")
        if (title == null || icon == null || json == null) {
            LOG.error("Provider without title, icon or json: %s", provider)
            return null
        }
        return ProvidersInfoService.ProviderInfo(title, icon, provider.toString(), json)
    }

    companion object {
        /** the setting with the address of the provider list */
        const val PROVIDERS_URL_KEY = "providersUrl"
        private val LOG = Log(ProvidersInfoServiceCloudphoneImpl::class.java)
    }
}
