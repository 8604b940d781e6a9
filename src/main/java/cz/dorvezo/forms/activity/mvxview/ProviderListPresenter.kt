/*
 * Downloads provider information through ProvidersInfoService on the IO dispatcher, maps it to
 * ProviderItem rows and publishes them through LiveData, with a separate loading flag. That
 * loading flag also guards against parallel loads. searchProviders filters the last published list
 * in memory without downloading again.
 */
package cz.dorvezo.forms.activity.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.ProviderItem
import cz.dorvezo.gui.R
import cz.dorvezo.providers.ProvidersInfoService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.LocaleUtil
import cz.dorvezo.util.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProviderListPresenter(owner: LifecycleOwner) :
        BaseObservablePresenterMvx<ProviderListPresenter.Listener>(owner) {
    interface Listener

    private val providerListData = MutableLiveData<List<ProviderItem>>(emptyList())
    private val loadingProgress = MutableLiveData(false)
    private val loadingScope = owner.lifecycleScope

    val providerList: LiveData<List<ProviderItem>>
        get() = providerListData

    fun getLoadingProgress(): LiveData<Boolean> = loadingProgress

    fun searchProviders(queryString: String?): List<ProviderItem> {
        // A null or empty query returns the whole list. The list starts empty and is only ever set
        // to non-null values, so the assertion holds even before any load.
        if(queryString.isNullOrEmpty()) return providerListData.value!!
        else {
            // The match is a case-insensitive substring test on the title, with both sides
            // lowercased in the same locale; for example, the query "tel" matches the title
            // "Hotel".
            return providerListData.value!!.filter {
                it.title.lowercase(LocaleUtil.getDefaultFormatLocale())
                        .contains(queryString.lowercase(LocaleUtil.getDefaultFormatLocale()))
            }
        }
    }

    fun loadProviders() {
        if (isLoadingProviders()) {
            return
        }
        // The flag is set before launching, so a second call made before the coroutine starts
        // still sees a load in progress.
        loadingProgress.value = true
        loadingScope.launch {
            val providers = loadProvidersInternal()
            loadingProgress.value = false
            // A null from the download keeps the previous list and shows a toast instead.
            if (providers != null) {
                providerListData.value = providers
            } else {
                ToastUtil.longToast(R.string.can_not_read_providers)
            }
        }
    }

    private suspend fun loadProvidersInternal(): List<ProviderItem>? {
        // The service lookup and the download run on the IO dispatcher, and the mapped result
        // returns to the main-thread coroutine in loadProviders.
        return withContext(Dispatchers.IO) {
            Embryo.getService(ProvidersInfoService::class.java)
                    .downloadProvidersInfo()
                    ?.map { it.toDisplayData() }
        }
    }

    private fun isLoadingProviders() = loadingProgress.value == true

    private fun ProvidersInfoService.ProviderInfo.toDisplayData(): ProviderItem {
        return ProviderItem(title, iconUrl, originalXml, originalJSON)
    }
}
