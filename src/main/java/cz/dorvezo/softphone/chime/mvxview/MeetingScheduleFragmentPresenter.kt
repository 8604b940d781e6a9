/*
 * Loads meeting rooms page by page from ChimeMeetingHandler into a LiveData list. Each fetch asks
 * for the page after the last one loaded. On success it appends that page's rooms and updates the
 * paging state. On failure it passes the status message to every listener. Refreshing resets the
 * paging state and clears the list before fetching again.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.util.InternalLiveData

class MeetingScheduleFragmentPresenter: BaseObservablePresenterMvx<MeetingScheduleFragmentPresenter.Listener>() {

    private val meetingHandler = ChimeMeetingHandler.instance
    private var roomsNextPageAvailable = true
    /**
     * Starts at -1 so that the first fetch requests page 0.
     */
    private var roomsCurrentPage = -1L
    private val roomsSelection: InternalLiveData<MutableList<ChimeMeetingRoom>> = InternalLiveData(mutableListOf())

    val roomsSelectionData: LiveData<MutableList<ChimeMeetingRoom>>
        get() = roomsSelection

    val isRoomsSelectionDataAvailable: Boolean
        get() {
            return roomsNextPageAvailable
        }

    fun fetchRoomsSelectionData() {
        meetingHandler.loadMeetingsNextPage(roomsCurrentPage + 1,
            { meetingRooms: Array<ChimeMeetingRoom>, personalRoom: ChimeMeetingRoom, pageInfo: PageInfo?, statusInfo: StatusInfo ->

                if (statusInfo.success) {
                    roomsSelection.updateValue { value: MutableList<ChimeMeetingRoom> ->
                        value.addAll(ArrayList(meetingRooms.asList()))
                    }
                    // A successful status with a null pageInfo throws here.
                    roomsCurrentPage = pageInfo!!.number
                    // Pages are zero-based. For number 2 with totalPages 3, 2 < 2 is false, so no
                    // further page is reported.
                    roomsNextPageAvailable = pageInfo.number < pageInfo.totalPages - 1
                } else {
                    for (listener in listeners) {
                        listener.onError(statusInfo.message)
                    }
                }

            })
    }

    /**
     * Resetting the counter and clearing the list first makes the following fetch start again from
     * page 0 on an empty list.
     */
    fun refreshRoomsSelectionData() {
        roomsNextPageAvailable = true
        roomsCurrentPage = -1L
        roomsSelection.updateValue { value: MutableList<ChimeMeetingRoom> ->
            value.clear()
        }
        fetchRoomsSelectionData()
    }

    interface Listener {
        fun onError(message: String?)
    }
}
