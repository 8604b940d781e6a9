package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface ChimeInitializationViewMvx : ObservableViewMvx<ChimeInitializationViewMvx.Listener> {

    /**
     * Retry button clicks and display names that passed validation are reported here.
     */
    interface Listener {
        fun onRefresh()
        fun onDisplayNameEdit(displayName: String)
    }

    /**
     * Change the status of the account creation to loading or not loading.
     */
    fun showLoading(loading: Boolean)
    /**
     * Display view to change display name during the account creation.
     */
    fun showDisplayNameEdit()
    /**
     * Show error message during initial account creation.
     */
    fun showError(message: String? = null)
}
