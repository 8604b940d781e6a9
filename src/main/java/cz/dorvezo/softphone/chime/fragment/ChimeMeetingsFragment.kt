/*
 * Shows the user's meeting rooms in a list and passes per-row actions (settings, schedule, share)
 * up to `parentInterface`. The presenter owns the data; the fragment observes its `meetings`
 * LiveData from `onCreate` and hands each emitted list to `onRefreshed` in the base class.
 * `onCreateView` builds the view, registers for its events and then asks the presenter to load, so
 * a fresh load starts each time the view is recreated.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingsFragmentViewMvxImpl

class ChimeMeetingsFragment : BaseMeetingsFragment<ChimeMeetingRoom>(), ChimeMeetingsFragmentViewMvx.Listener,
    ChimeMeetingsFragmentPresenter.Listener {

    /**
     * Reads the presenter's current LiveData value; before the first emission (null) this is an
     * empty list.
     */
    override val items: List<ChimeMeetingRoom>
        get() = chimeMeetingsPresenter.meetings.value?.toList().orEmpty()

    /**
     * The fragment registers as the presenter's listener when the field is initialised, before
     * `onCreate`, so presenter errors can reach `onError` from construction onward.
     */
    private val chimeMeetingsPresenter = ChimeMeetingsFragmentPresenter().apply {
        registerListener(this@ChimeMeetingsFragment)
    }

    private lateinit var chimeMeetingsFragmentViewMvx: ChimeMeetingsFragmentViewMvx

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Uses the fragment as lifecycle owner, so emissions are delivered only while the fragment
        // is at least started.
        chimeMeetingsPresenter.meetings.observe(this) {
            onGetMeetingsResponse(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The next-page flag is read once here, when the view is built; later changes reach the UI
        // through `onRefreshed`.
        chimeMeetingsFragmentViewMvx =
            ChimeMeetingsFragmentViewMvxImpl(inflater, container, chimeMeetingsPresenter.isNextPageAvailable)
        setBaseView(chimeMeetingsFragmentViewMvx)
        chimeMeetingsFragmentViewMvx.registerListener(this)
        chimeMeetingsPresenter.loadMeetings()
        return chimeMeetingsFragmentViewMvx.rootView
    }

    /**
     * If `parentInterface` is null, the call is skipped and the method returns null.
     */
    override fun onMeetingSettingClicked(position: Int): Unit? =
        parentInterface?.onMeetingSetup(chimeMeetingsPresenter.getRoomAtPosition(position))

    override fun onMeetingScheduleClicked(position: Int): Unit? =
        parentInterface?.onMeetingSchedule(chimeMeetingsPresenter.getRoomAtPosition(position))

    override fun onShareMeetingClicked(position: Int): Unit? =
        parentInterface?.onShareMeetingClicked(chimeMeetingsPresenter.getRoomAtPosition(position))

    override fun onSwipeRefresh() {
        chimeMeetingsPresenter.refreshMeetings()
    }

    override fun loadNextPage() {
        chimeMeetingsPresenter.loadNextPage()
    }

    override val errorRes: Int
        get() = R.string.chime_meeting_cant_fetch_meetings

    override fun onError(error: String) {
        handleFailure(error)
    }

    private fun onGetMeetingsResponse(data: List<ChimeMeetingRoom>) {
        // The next-page flag is read when the response arrives, not when the request was made.
        onRefreshed(data, chimeMeetingsPresenter.isNextPageAvailable)
    }

    fun addMeeting(meetingRoom: ChimeMeetingRoom) {
        chimeMeetingsPresenter.addMeeting(meetingRoom)
    }

    fun updateMeeting(meetingRoom: ChimeMeetingRoom) {
        chimeMeetingsPresenter.updateMeeting(meetingRoom)
    }

    fun deleteMeeting(meetingId: Long) {
        chimeMeetingsPresenter.deleteMeeting(meetingId)
    }
}
