/*
 * Keeps a paged list of meeting rooms for a screen and fetches its pages from the shared meeting
 * handler. Both the first load and each next page come back through onGetMeetingsResponse, which
 * appends to the live list and records the page info that loadNextPage and isNextPageAvailable
 * depend on. Local edits (add, update, delete) change the same list through updateValue. A failed
 * fetch leaves the list unchanged and sends the status message to every registered listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.util.InternalLiveData

class ChimeMeetingsFragmentPresenter : BaseObservablePresenterMvx<ChimeMeetingsFragmentPresenter.Listener>() {

    private val meetingHandler: ChimeMeetingHandler = ChimeMeetingHandler.getInstance()
    /**
     * Null until a successful response carries page info, and reset to null by refreshMeetings.
     */
    private var nextPageInfo: PageInfo? = null
    private val meetingRooms: InternalLiveData<MutableList<ChimeMeetingRoom>> = InternalLiveData(mutableListOf())

    interface Listener {
        fun onError(error: String)
    }

    val meetings: LiveData<MutableList<ChimeMeetingRoom>>
        get() = meetingRooms

    /**
     * Starts true so paging is offered before the first response, and is changed only by a
     * response that carries page info.
     */
    var isNextPageAvailable: Boolean = true
        private set

    /**
     * Throws if the position is outside the loaded list.
     */
    fun getRoomAtPosition(position: Int) = meetingRooms.value!![position]

    /**
     * Needs an earlier response to have stored page info, because of the non-null assertion, and
     * then requests the page after the stored page number.
     */
    fun loadNextPage() {
        meetingHandler.loadMeetingsNextPage(nextPageInfo!!.number + 1, ::onGetMeetingsResponse)
    }

    fun updateMeeting(meetingRoom: ChimeMeetingRoom) {
        // Replaces, in place, any entry whose id matches the given room.
        meetingRooms.updateValue {
            it.forEachIndexed loop@ { index, item ->
                if (item.id == meetingRoom.id) {
                    it[index] = meetingRoom
                    return@loop
                }
            }
        }
    }

    fun deleteMeeting(meetingId: Long) {
        meetingRooms.updateValue {
            // Collects the matching rooms first and then removes them, so the list is not changed
            // while it is being filtered.
            it.filter { it.id == meetingId }.forEach { room -> it.remove(room) }
        }
    }

    fun refreshMeetings() {
        isNextPageAvailable = true
        nextPageInfo = null
        // Emptying the list makes the check in loadMeetings pass, so a fresh first page is
        // fetched.
        meetingRooms.value?.clear()
        loadMeetings()
    }

    fun loadMeetings() {
        // Skips the fetch while rooms are already loaded, so calling it again does not add
        // duplicates.
        if (meetingRooms.value.isNullOrEmpty()) {
            meetingHandler.getMeetings(::onGetMeetingsResponse)
        }
    }

    fun addMeeting(meetingRoom: ChimeMeetingRoom) {
        meetingRooms.updateValue {
            // Only append to a list that has already been loaded
            if (it.isEmpty()) {
                return@updateValue
            }
            it.add(meetingRoom)
        }
    }

    internal fun onGetMeetingsResponse(
            meetingRooms: Array<ChimeMeetingRoom>,
            personalMeetingRoom: ChimeMeetingRoom?,
            pageInfo: PageInfo?,
            info: StatusInfo
    ) {
        if (info.success) {
            this.meetingRooms.updateValue {
                // The personal room is added ahead of this response's other rooms only when it has
                // a positive id, and rooms flagged personal in the array are dropped so it is not
                // listed twice.
                if (personalMeetingRoom != null && personalMeetingRoom.id > 0) {
                    it.add(personalMeetingRoom)
                }
                it.addAll(meetingRooms.filter { room -> !room.personal })
                this.nextPageInfo = pageInfo
                if (pageInfo != null) {
                    // Page numbers count from zero: with 3 total pages, page 1 gives 1 < 2, so
                    // paging stays on, and page 2 gives 2 < 2, so it turns off.
                    isNextPageAvailable = pageInfo.number < (pageInfo.totalPages - 1)
                }
            }
        } else {
            for (listener in listeners) {
                listener.onError(info.message)
            }
        }
    }
}
