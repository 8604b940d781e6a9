/*
 * The contract between a provider list view and its listeners. The view shows a loading state and
 * a collection of providers. It reports new SIP or GSM account clicks, a chosen provider and
 * refresh requests back to its listeners.
 */
package cz.dorvezo.forms.activity.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The view of the providers to pick an account from.
 */
interface ProviderListViewMvx : ObservableViewMvx<ProviderListViewMvx.Listener> {
    interface Listener {
        fun onNewSipAccountClicked()
        fun onNewGsmAccountClicked()
        fun onProviderSelected(providerItem: ProviderItem)
        fun onProvidersRefreshRequested()
    }

    data class ProviderItem(val title: String, val iconUrl: String, val xml: String, val json: String)

    fun showLoadingProviders(show: Boolean)

    fun showProviders(providers: Collection<ProviderItem>)
}
