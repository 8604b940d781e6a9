/*
 * Keeps the call history as an in-memory list of HistoryGroup rows, filled from Instance.Events in
 * pages of 50 events and handed to a list UI through BaseHistoryModel. doLoadStreams appends the
 * next page and folds consecutive events into groups, and reloadAllEvents resets the paging before
 * reloading. onEventsChanged refetches single events to patch the top of the list or drop removed
 * ones, then shifts the paging counters by the net change. The query string and filter are shared
 * by every fetch, so a change to either clears the list and reloads. Each change to the list is
 * reported to the listener.
 */
package cz.dorvezo.softphone.history.model

import android.content.Context
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams
import cz.dorvezo.libsoftphone.event.history.EventFetchResult
import cz.dorvezo.libsoftphone.event.history.EventPaging
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.history.HistoryGroup
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.CallLogInfo
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.message.handler.MessageHandler
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.startup.Embryo
import cz.dorvezo.theme.Strings
import cz.dorvezo.util.DateTimeFormatter
import cz.dorvezo.util.Util

/**
 * Call history model. Loads call events page by page and groups consecutive events
 * with the same remote party, direction and day into [HistoryGroup]s.
 */
class EventHistoryModel(private val listener: CallLogModel.Listener) : BaseHistoryModel {

    private val LOG = Log(EventHistoryModel::class.java)

    /**
     * Despite its name this is an event offset: it grows by the number of events fetched, not by
     * pages.
     */
    private var currentPage = 0
    /**
     * Holds the totalCount from the last fetch, which is compared with currentPage to tell when
     * every event has been loaded.
     */
    private var totalPages = 0
    private var currentFilter = EventHistoryFilter.ALL

    /**
     * One entry per list row, so count and every position argument index into this list.
     */
    private val eventList = mutableListOf<HistoryGroup>()
    /**
     * Sent as remoteUserPattern on every page fetch; an empty value is the starting state.
     */
    private var queryString = ""

    fun loadStreams() {
        doLoadStreams()
        listener.onEventListChanged(false)
    }

    /**
     * Populate list with events in groups
     */
    private fun doLoadStreams() {
        // Everything has been loaded already
        if (currentPage != 0 && currentPage == totalPages) return

        // Only the paged fetch carries the query string; reloadEvent filters by event id and the
        // current filter alone.
        val eventFetchResult = Instance.Events.fetch(
                CallEventQuery().apply {
                    remoteUserPattern = queryString
                    applyFilter(this)
                },
                EventPaging().apply {
                    offset = currentPage
                    limit = 50
                }
        )

        totalPages = eventFetchResult.totalCount

        // These two locals are reset on each call, so the first event of a new page always opens a
        // new group even if it matches the last group of the previous page.
        var currentTransportUri: String? = null
        var previousEvent: Event? = null

        for (event in eventFetchResult.events) {
            // An event without remote users groups under an empty URI, so such neighbours with the
            // same direction and day end up together.
            val transportUri = if (event.getRemoteUserCount() > 0) {
                event.getRemoteUser(0).transportUri
            } else ""

            // Transport uris or directions don't match or nothing was grouped yet -> create new group
            if (currentTransportUri == null || !currentTransportUri.equals(transportUri, true) || event.getDirection() != previousEvent!!.getDirection()) {
                eventList.add(HistoryGroup())
                currentTransportUri = transportUri
            } else {
                // Transport uris match but the events are from different days --> create new group
                val prevEventDate = previousEvent.getDate()

                val currEventDate = event.getDate()

                // Example: two incoming calls from the same URI at 23:50 and 00:10 on the next day
                // land in separate groups.
                if (!DateTimeFormatter.isSameDay(prevEventDate, currEventDate))
                    eventList.add(HistoryGroup())
            }

            // The cast assumes CallEventQuery only returns CallEvent instances.
            eventList[eventList.size - 1].add(event as CallEvent)

            previousEvent = event
        }

        // Example: with a total of 120, offsets go 0, 50, 100, 120, and at 120 the early return in
        // doLoadStreams stops further fetches.
        currentPage += eventFetchResult.events.size
    }

    fun onEventsChanged(events: ChangedEvents, streams: ChangedStreams) {
        if (events.eventIds?.isNotEmpty() == true) {
            // Counting events rather than groups lets the paging offset follow the number of
            // events actually held.
            val shownBefore = eventList.sumOf { it.size }
            for (eventId in events.eventIds) {
                // The refetch applies the current filter, so an event that no longer matches it
                // returns nothing and is removed like a deleted one.
                val result = reloadEvent(eventId)

                if (result.totalCount > 0) {
                    val loadedEvent = result.events[0] as CallEvent
                    when {
                        // No history, need to create first group
                        eventList.isEmpty() -> {
                            eventList.add(0, HistoryGroup().also { it.add(loadedEvent) })
                        }

                        // Event couldn't be merged into the latest group -> put it into a new
                        // group on top if it is newer than the latest group
                        !eventList[0].updateLatestEvent(loadedEvent) -> {
                            // Reached when updateLatestEvent refuses the event; an event older
                            // than the newest shown one is then dropped instead of being inserted.
                            val previousEvent = eventList[0][0]
                            val previousEventDate = previousEvent.getDate()
                            val loadedEventDate = loadedEvent.getDate()
                            if (loadedEventDate.after(previousEventDate))
                                eventList.add(0, HistoryGroup().also { it.add(loadedEvent) })
                        }
                    }
                } else {
                    removeEvent(eventId)
                }
            }
            // the events added or removed here shift the paging
            val shownChange = eventList.sumOf { it.size } - shownBefore
            // Example: if 200 events were shown and one was added and two removed, both counters
            // drop by one, so the next page still starts at the right event.
            currentPage += shownChange
            totalPages += shownChange

            listener.onEventListChanged(false)
        } else if (streams.streamKeys?.isNotEmpty() == true) {
            reloadAllEvents()
        }
    }

    fun onStreamsUpdated() {
        // Posts the reload to AndroidUtil.handler instead of running it inside the caller.
        AndroidUtil.handler.post {
            reloadAllEvents()
        }
    }

    private fun removeEvent(eventId: Long) {
        // Events with the id are pulled out of every group, and groups left empty are dropped. The
        // listener is called once for each removed id.
        eventList.removeAll { group ->
            group.removeAll { it.eventId == eventId }
            group.isEmpty()
        }
        listener.onEventListChanged(false)
    }

    /**
     * Clearing the list and zeroing the offset before the fetch means the early "all loaded" check
     * cannot block the reload.
     */
    override fun reloadAllEvents() {
        currentPage = 0
        eventList.clear()

        doLoadStreams()

        listener.onEventListChanged(true)
    }

    override fun updateQueryString(query: String) {
        // An unchanged query skips the full reload.
        if (queryString == query) return
        queryString = query
        reloadAllEvents()
    }

    override val count: Int
        get() = eventList.size

    override fun getItem(position: Int): CallLogInfo {
        val historyGroup = eventList[position]

        // Recomputes the party, direction and recording data that the fields below read.
        historyGroup.updateGroupInfo()

        val transportUri = historyGroup.streamParty.currentOriginalTransportUri ?: ""

        // Falls back to a readable form of the transport URI when the party has no display name.
        val name = historyGroup.streamParty.displayName ?: ResolvedPeerAddress(historyGroup.streamParty.currentOriginalTransportUri).humanReadable

        val context = Embryo.applicationCtx

        return CallLogInfo(
                name = name,
                date = historyGroup[0].timestamp,
                transportUri = transportUri,
                direction = historyGroup.direction,
                result = historyGroup[0].result,
                contactLabel = Strings.get(historyGroup.streamParty.contactLabel),
                items = historyGroup.size,
                hasRecording = historyGroup.hasRecording,
                connectResult = getTransferredToLabel(context, historyGroup[0]),
                forwardResult = getForwardedToLabel(context, historyGroup[0])
        )
    }

    override fun getNumber(position: Int): String? {
        return getStreamParty(position)?.currentTransportUri
    }

    override fun getStreamParty(position: Int): StreamParty? {
        return getHistoryGroup(position)?.streamParty
    }

    override fun getLastDialAccount(position: Int): String? {
        return getLastEvent(getHistoryGroup(position))?.accountId
    }

    override fun getRemoteUserAtPosition(position: Int): RemoteUser? {
        return getLastEvent(getHistoryGroup(position))?.remoteUser
    }

    /**
     * Returns null for out-of-range positions, which the getters above pass on as null.
     */
    fun getHistoryGroup(position: Int): HistoryGroup? {
        return if (position >= 0 && position < eventList.size) eventList[position] else null
    }

    /**
     * Returns the group's first event, or null when there is no group or its party has no current
     * transport URI.
     */
    private fun getLastEvent(historyGroup: HistoryGroup?): CallEvent? {
        return if (historyGroup != null && historyGroup.streamParty.currentTransportUri != null)
            historyGroup[0]
        else null
    }

    private fun reloadEvent(eventId: Long): EventFetchResult {
        return Instance.Events.fetch(CallEventQuery().apply {
            eventIds = arrayOf(eventId)
            applyFilter(this)
        })
    }

    /**
     * MISSED sets a result mask and clears any recording constraint, RECORDED asks only for events
     * with a recording, and every other filter leaves the query unchanged.
     */
    private fun applyFilter(query: CallEventQuery) {
        when (currentFilter) {
            EventHistoryFilter.MISSED -> {
                query.apply {
                    resultMask = 2
                    withRecording = null //show all
                }
            }
            EventHistoryFilter.RECORDED -> {
                query.apply {
                    withRecording = true
                }
            }
            else -> {
            }
        }
    }

    /**
     * Removes every stored event of the legacy call-history stream; eventList itself is not
     * touched here.
     */
    fun deleteAllItems() {
        Instance.Events.remove(CallEventQuery().apply {
            streamKey = StreamQuery.legacyCallHistoryStreamKey()
        })
    }

    /**
     * Like deleteAllItems but limited to events whose recording is not protected.
     */
    fun deleteAllUnprotectedItems() {
        Instance.Events.remove(CallEventQuery().apply {
            streamKey = StreamQuery.legacyCallHistoryStreamKey()
            withRecordingProtected = false
        })
    }

    /**
     * Each position must be a valid index into eventList or an IndexOutOfBoundsException is
     * thrown; repeated positions give repeated groups.
     */
    fun getSelectedGroups(selectedPositions: MutableList<Int>) =
            mutableListOf<HistoryGroup>().apply {
                selectedPositions.forEach {
                    add(eventList[it])
                }
            }

    override fun deleteSelectedItems(selectedPositions: MutableList<Int>) {
        deleteEvents(getSelectedGroups(selectedPositions))
    }

    fun deleteUnprotectedSelectedItems(selectedPositions: MutableList<Int>) {
        // Selected groups
        val selectedGroups = getSelectedGroups(selectedPositions)
        // Build list for deleting
        val deletedGroups = mutableListOf<HistoryGroup>().also { deletedGroups->
            deletedGroups.addAll(selectedGroups)

            // Groups holding protected recordings are kept
            val protectedSet = HashSet<HistoryGroup>().also { protectedSet ->
                selectedGroups.forEach { group ->
                    if (HistoryUtil.getProtectedRecordingCount(group) > 0) protectedSet.add(group)
                }
            }

            deletedGroups.removeAll(protectedSet)
        }

        deleteEvents(deletedGroups)
    }

    private fun deleteEvents(selectedEvents: List<HistoryGroup>) {
        val toBeRemoved = mutableListOf<HistoryGroup>()
        selectedEvents.forEach forEach@{ historyGroup ->
            toBeRemoved.add(historyGroup)

            // One remove call per group, passing all of that group's event ids at once.
            Instance.Events.remove(mutableListOf<Long>().also { list ->
                historyGroup.forEach {
                    list.add(it.eventId)
                }
            }.toLongArray())
        }

        // Groups are dropped locally after all the removals, followed by one listener update for
        // the whole batch.
        eventList.removeAll(toBeRemoved)
        listener.onEventListChanged(false)
    }

    override fun onFilterChanged(filter: Int) {
        // The integer is mapped to an EventHistoryFilter, and a full reload applies it to the
        // paging fetch.
        currentFilter = EventHistoryFilter.from(filter)
        reloadAllEvents()
    }

    fun setStreamLastSeenTimestamp(firstItem: Any?, firstVisibleItem: Int, visibleItemCount: Int) {
        with(Embryo.getService(MessageHandler::class.java)) {

            // With the legacy stream enabled the whole call-history stream is marked read,
            // whatever is visible.
            if (SoftphoneGuiContext.instance().useLegacyStream.get()) {
                markMessagesRead(StreamQuery.legacyCallHistoryStreamKey())
                return
            }

            when {
                // Nothing is marked when the list has no first item or holds fewer groups than the
                // visible row count.
                firstItem == null || eventList.size < visibleItemCount -> return
                else -> {
                    val visibleRange = mutableListOf<HistoryGroup>()
                    for (i in firstVisibleItem until firstVisibleItem + visibleItemCount) {
                        visibleRange.add(eventList[i])
                    }

                    // The range is empty only when visibleItemCount is zero.
                    if (visibleRange.size == 0) return

                    // For every visible stream party mark as read
                    for (group in visibleRange) {
                        // Marks the stream of each visible group's party as read, once for each
                        // visible group.
                        markMessagesRead(Utils.getEventStream(group.streamParty).key)
                    }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getTransferredToLabel(context: Context, callEvent: CallEvent): String? {
        if (!callEvent.wasTransferred()) return null

        // A transferred call gets a label naming the target, or a generic label when no name can
        // be found.
        return getTransferredToParty(callEvent)?.let {
            context.getString(R.string.transferred_to_1, it)
        }
                ?: context.getString(R.string.transferred_call)
    }

    @Suppress("DEPRECATION")
    private fun getTransferredToParty(callEvent: CallEvent): String? {
        if (!callEvent.wasTransferred()) return null

        // Returns null when the call was not transferred or has no recorded target; otherwise the
        // target's user name.
        val transferredToParty = callEvent.transferredToParty ?: return null
        return Util.getUserName(transferredToParty.toRemoteUser())
    }

    @Suppress("DEPRECATION")
    private fun getForwardedToLabel(context: Context, callEvent: CallEvent): String? {
        if (!callEvent.wasForwarded()) return null

        // Same pattern as the transfer label: named target if one can be found, otherwise a
        // generic forwarded label.
        return getForwardedToParty(callEvent)?.let {
            context.getString(R.string.forwarded_to_1, it)
        }
                ?: context.getString(R.string.forwarded_call)
    }

    @Suppress("DEPRECATION")
    private fun getForwardedToParty(callEvent: CallEvent): String? {
        if (!callEvent.wasForwarded()) return null

        // Returns null when the call was not forwarded or has no recorded target.
        val forwardedToParty = callEvent.forwardedToParty ?: return null
        return Util.getUserName(forwardedToParty.toRemoteUser())
    }
}
