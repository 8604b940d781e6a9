/*
 * Fetches the Chime account through suspend calls on ChimeMeetingHandler and publishes the results
 * as LiveData for the view layer. Both initAccount and updateDisplayName run in the owner's
 * lifecycle scope and share the isFetching flag as a guard. A call made while another request is
 * running returns without doing anything, and the flag is cleared in finally even when the request
 * throws. updateDisplayName depends on an earlier result that holds data, because it reuses the
 * cached account id and version. Network change events retry initAccount only after a stored
 * failure.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.utils.saveChimeAccount
import kotlinx.coroutines.launch

/**
 * Presenter which caches the most recently fetched Chime account data.
 * It also handles fetching and updating the Chime account.
 */
class ChimeInitializationPresenter(owner: LifecycleOwner)
    : BaseObservablePresenterMvx<ChimeInitializationPresenter.Listener>(owner),
      Listeners.OnNetworkChangeDetected {
    /**
     * Coroutines launched here are cancelled when the owner's lifecycle is destroyed, so a pending
     * result is then never stored.
     */
    private val fetchingScope = owner.lifecycleScope
    private val isFetching: MutableLiveData<Boolean> = MutableLiveData(false)
    private val accountData: MutableLiveData<ChimeMeetingHandler.Result<ChimeAccount>> = MutableLiveData()
    val fetching: LiveData<Boolean>
        get() = isFetching

    val account: LiveData<ChimeMeetingHandler.Result<ChimeAccount>>
        get() = accountData

    fun initAccount() {
        fetchingScope.launch {
            // lifecycleScope runs on the main dispatcher, so this check and the following set
            // happen with no suspension between them, and two launches cannot both pass.
            if (isFetching.value == true) return@launch
            try {
                isFetching.value = true
                val result = ChimeMeetingHandler.getInstance().getAccountSuspend()
                // Failed results are stored as well; onNetworkChangeDetected relies on that to
                // decide whether to retry.
                accountData.value = result
            } finally {
                isFetching.value = false
            }
        }
    }

    fun updateDisplayName(displayName: String) {
        fetchingScope.launch {
            if (isFetching.value == true) return@launch
            // With no cached account, either because nothing was fetched yet or because the last
            // result had null data, the edit is dropped silently.
            val accountValue = accountData.value?.data ?: return@launch

            try {
                isFetching.value = true
                val changes = arrayOf(FieldChange("displayName", Json(displayName)))
                val result = ChimeMeetingHandler.getInstance()
                        .updateAccountSuspend(accountValue.id, changes, accountValue.version)
                accountData.value = result
            } finally {
                isFetching.value = false
            }
        }
    }

    fun saveAccount(chimeAccount: ChimeAccount) {
        saveChimeAccount(chimeAccount)
    }

    /**
     * Every time a valid network is detected and the account was not successfully retrieved, it will
     * try to retrieve it.
     */
    override fun onNetworkChangeDetected(network: Network) {
        // When nothing has been fetched yet, success reads as null, which is not equal to false,
        // so no retry happens; only a stored failed result triggers one.
        if (network != Network.None && accountData.value?.info?.success == false) {
            initAccount()
        }
    }

    interface Listener {}

    companion object {
        private val LOG = Log(ChimeInitializationPresenter::class.java)
    }
}
