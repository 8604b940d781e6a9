/*
 * Downloads the provider list as XML with the GUI user agent and turns each account element into a
 * ProviderInfo. It always reports provider info as available.
 */
package cz.dorvezo.providers

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.content.GuiContext
import cz.dorvezo.startup.ApplicationServices

class ProvidersInfoServiceGuiImpl : ProvidersInfoService, ApplicationServices.ServiceImpl() {
    private val providerLoader = ProviderContentDownloader(
        "https://provider.example/api/accounts",
        GuiContext.instance().userAgent
    )

    override val isProvidesInfoAvailable: Boolean
        get() = true

    /**
     * Returns null when the download or its children come back null. Children not named account
     * are ignored, and accounts that fail to parse are dropped, so the list can be empty.
     */
    override fun downloadProvidersInfo(): List<ProvidersInfoService.ProviderInfo>? {
        return providerLoader.downloadXml()?.children
            ?.filter { it.name == "account" }
            ?.mapNotNull { parseProvider(it) }

    }

    /**
     * A missing title, icon or json child makes requireNotNull throw inside runCatching. The error
     * message is logged and null is returned.
     */
    private fun parseProvider(provider: Xml): ProvidersInfoService.ProviderInfo? {
        return runCatching {
            ProvidersInfoService.ProviderInfo(
                title = requireNotNull(provider.getChildValue("title")) {
                    "missing provider title"
                },
                iconUrl = requireNotNull(provider.getChildValue("icon")) {
                    "missing provider icon"
                },
                originalXml = provider.toString(),
                originalJSON = requireNotNull(provider.getChildValue("json")) {
                    "missing provider json"
                },
            )
        }.onFailure { ex ->
            LOG.error("Error getting provider : %s", ex.message)
        }.getOrNull()
    }


    companion object {
        private val LOG = Log(ProvidersInfoService::class.java)
    }
}
