package cz.dorvezo.softphone.history

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.util.DateTimeFormatter

/**
 * Calls in a row with the same remote party, in the same direction, on the same day; the newest
 * first. It parcels as the ids of its calls and is read back from the call history.
 */
class HistoryGroup() : ArrayList<CallEvent>(), Parcelable {

    /** the remote party of the newest call, matched with the contacts */
    var streamParty = StreamParty()
        private set

    var direction = 0
        private set

    var hasRecording = false
        private set

    private constructor(parcel: Parcel) : this() {
        // A missing array is read as empty, and an empty one skips the fetch.
        val ids = parcel.createLongArray() ?: LongArray(0)
        if (ids.isNotEmpty()) {
            val events = Instance.Events.fetch(CallEventQuery().apply { eventIds = ids.toTypedArray() }).events
            // The fetch is re-sorted so the newest call is first. Non-call events are dropped.
            events.filterIsInstance<CallEvent>().sortedByDescending { it.timestamp }.forEach { add(it) }
        }
        updateGroupInfo()
    }

    /**
     * Takes a new or changed call that belongs to this group: the same remote party and direction as
     * the newest call, on its day.
     *
     * @return whether the call belongs here
     */
    fun updateLatestEvent(event: CallEvent): Boolean {
        val index = indexOfFirst { it.eventId == event.eventId }
        // A call the group already holds is replaced in place, and the order is left as it was.
        if (index >= 0) {
            set(index, event)
            return true
        }
        if (isEmpty()) {
            add(event)
            return true
        }
        val latest = get(0)
        // Addresses match regardless of case. A call older than the newest one is refused, so
        // index 0 always stays the newest.
        if (!transportUriOf(latest).equals(transportUriOf(event), true) || latest.direction != event.direction
            || !DateTimeFormatter.isSameDay(latest.date, event.date) || event.timestamp < latest.timestamp)
            return false
        add(0, event)
        return true
    }

    /**
     * Takes the party, direction and recordings from the calls the group holds now.
     */
    fun updateGroupInfo() {
        // An empty group keeps its previous party, direction and recording flag. updateLatestEvent
        // does not refresh them; this does.
        if (isEmpty()) return
        val latest = get(0)
        streamParty = latest.remoteUser?.toStreamParty()?.match(latest.accountId) ?: StreamParty()
        direction = latest.direction
        hasRecording = any { it.getAttribute("recording") != null }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the ids are written, and the reading side fetches the calls again.
        dest.writeLongArray(map { it.eventId }.toLongArray())
    }

    companion object {
        private fun transportUriOf(event: CallEvent) =
            if (event.remoteUserCount > 0) event.getRemoteUser(0).transportUri ?: "" else ""

        @JvmField
        val CREATOR = object : Parcelable.Creator<HistoryGroup> {
            override fun createFromParcel(parcel: Parcel) = HistoryGroup(parcel)
            override fun newArray(size: Int) = arrayOfNulls<HistoryGroup>(size)
        }
    }
}
