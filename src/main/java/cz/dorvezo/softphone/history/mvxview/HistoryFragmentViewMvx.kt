package cz.dorvezo.softphone.history.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The view of the call history that the engine keeps, loaded page by page as it scrolls.
 */
interface HistoryFragmentViewMvx : BaseHistoryFragmentViewMvx, ObservableViewMvx<HistoryFragmentViewMvx.Listener> {
    interface Listener : BaseHistoryFragmentViewMvx.Listener {
        fun onLoadStreams()
    }

    fun getFirstVisibleItem(): Int

    fun getAdapterItem(position: Int): Any?

    fun getVisibleItemCount(): Int

    fun loadStreams()
}
