package cz.dorvezo.softphone.history.mvxview

import cz.dorvezo.softphone.history.model.BaseHistoryModel

/**
 * The presenter of a call log screen: it keeps the log the screen shows.
 */
interface BaseHistoryFragmentViewPresenter {
    /**
     * The fragment sends every search, filter, call and delete of the screen to this model.
     */
    fun getModel(): BaseHistoryModel
}
