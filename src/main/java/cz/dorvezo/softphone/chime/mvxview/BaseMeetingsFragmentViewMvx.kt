package cz.dorvezo.softphone.chime.mvxview

/** A paged list of meetings, recordings or join attempts. */
interface BaseMeetingsFragmentViewMvx<T> {
    interface Listener {
        fun onSwipeRefresh()
        fun onJoinMeetingClicked(meetingId: Long)
        fun onLoadNextPage()
    }

    /**
     * Receives all items loaded so far, not just the newest page.
     */
    fun onRefreshed(items: Collection<T>, nextPageAvailable: Boolean)
}
