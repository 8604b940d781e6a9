package cz.dorvezo.softphone.history.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The view of the call log that a BroadSoft server keeps, fetched anew by a swipe; its impl is a
 * [BaseHistoryFragmentViewMvx] too.
 */
interface BroadsoftHistoryFragmentViewMvx : ObservableViewMvx<BroadsoftHistoryFragmentViewMvx.Listener> {
    interface Listener : BaseHistoryFragmentViewMvx.Listener {
        /**
         * A swipe fetches the whole log again from the server.
         */
        fun onSwipeRefresh()
    }
}
