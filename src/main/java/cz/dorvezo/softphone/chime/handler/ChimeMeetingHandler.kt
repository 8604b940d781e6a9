package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.libsoftphone.MeetingsBackend
import cz.dorvezo.softphone.chime.controller.RecordingInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The meetings backend (account, rooms, joining, chat, recordings, history) as the engine serves it:
 * each request hands the engine a [MeetingHandlerCallback] that it answers on the main thread.
 */
class ChimeMeetingHandler private constructor() {

    /** An answer: its [data] and how the request ended. */
    data class Result<T>(val data: T, val info: StatusInfo)

    /** the user's personal room, once fetched */
    var myPersonalRoom: ChimeMeetingRoom? = null

    /** what a failed room update does: refetch the room and try again, or report the failure */
    lateinit var updateMeetingError: (StatusInfo) -> Unit

    /**
     * The last account the backend returned with success. Failed answers never replace it.
     */
    private var account: ChimeAccount? = null

    /**
     * Cancels by the id the backend returned for the request, as joinMeeting returns.
     */
    fun cancelRequest(requestId: Int) = MeetingsBackend.cancel(requestId)

    // region account

    /** The user's account, fetched again when [force]d or not yet known. */
    fun getAccount(force: Boolean = false, callback: (ChimeAccount, StatusInfo) -> Unit) {
        // Read once, so the null check and the use see the same value.
        val known = account
        if (!force && known != null) {
            // A known account is answered synchronously, before getAccount returns, while a
            // backend answer comes later.
            callback(known, StatusInfo(true))
            return
        }
        MeetingsBackend.getAccount(object : MeetingHandlerCallback {
            override fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {
                // Only a successful answer is remembered. A failed one still reaches the callback.
                if (info.success) account = chimeAccount
                callback(chimeAccount, info)
            }
        })
    }

    /**
     * Always fetches, skipping the remembered account. The continuation may be resumed only once,
     * so this relies on a single answer.
     */
    suspend fun getAccountSuspend(): Result<ChimeAccount> = suspendCoroutine { cont ->
        getAccount(true) { chimeAccount, info -> cont.resume(Result(chimeAccount, info)) }
    }

    fun updateAccount(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long,
        callback: (ChimeAccount, StatusInfo) -> Unit
    ) {
        MeetingsBackend.updateAccount(accountId, fieldChanges, version, object : MeetingHandlerCallback {
            override fun onUpdateAccount(chimeAccount: ChimeAccount, info: StatusInfo) {
                // Keeps the remembered account at its newest version, so a later non-forced
                // getAccount reports that version.
                if (info.success) account = chimeAccount
                callback(chimeAccount, info)
            }
        })
    }

    /**
     * Suspends until the backend answers. A failure comes back in info, not as an exception.
     */
    suspend fun updateAccountSuspend(accountId: String, fieldChanges: Array<FieldChange>, version: Long): Result<ChimeAccount> =
        suspendCoroutine { cont ->
            updateAccount(accountId, fieldChanges, version) { chimeAccount, info -> cont.resume(Result(chimeAccount, info)) }
        }

    // endregion

    // region rooms

    fun createMeeting(meetingRoom: ChimeMeetingRoom, callback: (ChimeMeetingRoom, StatusInfo) -> Unit) =
        MeetingsBackend.createMeeting(meetingRoom, ChimeMeetingHandlerCreateMeetingClosure(callback))

    /** The room [meetingId]; [fetchPersonal] tells it is the user's personal room, to remember. */
    fun getMeeting(meetingId: Long, fetchPersonal: Boolean, callback: (ChimeMeetingRoom, StatusInfo) -> Unit) =
        MeetingsBackend.getMeeting(meetingId, ChimeMeetingHandlerGetMeetingClosure(fetchPersonal, this, callback))

    /**
     * Uses the remembered account when there is one, so the personal room id can come from an
     * earlier fetch.
     */
    fun getPersonalMeeting(callback: (ChimeMeetingRoom, StatusInfo) -> Unit) {
        getAccount { chimeAccount, info ->
            if (info.success) getMeeting(chimeAccount.personalMeetingId, true, callback)
            else callback(ChimeMeetingRoom(), info)
        }
    }

    /** The personal room and the first page of the user's rooms. */
    fun getMeetings(callback: (Array<ChimeMeetingRoom>, ChimeMeetingRoom, PageInfo, StatusInfo) -> Unit) {
        // The personal room comes first. If that fails, the list is not requested and the callback
        // gets an empty array and page 0 of 0.
        getPersonalMeeting { personalRoom, info ->
            if (info.success) MeetingsBackend.getMeetings(0, ChimeMeetingHandlerGetMeetingsClosure(callback, personalRoom))
            else callback(emptyArray(), personalRoom, PageInfo(0, 0), info)
        }
    }

    /** Page [page] of the user's rooms (with no personal room). */
    fun loadMeetingsNextPage(page: Long, callback: (Array<ChimeMeetingRoom>, ChimeMeetingRoom, PageInfo, StatusInfo) -> Unit) =
        MeetingsBackend.getMeetings(page, ChimeMeetingHandlerGetMeetingsClosure(callback, ChimeMeetingRoom()))

    /**
     * Changes the room's fields, from its [version]. When that fails the room is fetched again and
     * the change retried; [onError] hears a failure that stays (with [errorResId]'s text when set).
     */
    fun updateMeeting(
        meetingId: Long,
        fieldChanges: Array<out FieldChange>,
        version: Long,
        errorResId: Int,
        onError: ((StatusInfo) -> Unit)?,
        onSuccess: (ChimeMeetingRoom) -> Unit
    ) = MeetingsBackend.updateMeeting(
        meetingId, arrayOf(*fieldChanges), version,
        ChimeMeetingHandlerUpdateMeetingClosure(onSuccess, this, meetingId, onError, fieldChanges, errorResId)
    )

    fun deleteMeeting(meetingId: Long, callback: (StatusInfo) -> Unit) =
        MeetingsBackend.deleteMeeting(meetingId, ChimeMeetingHandlerDeleteMeetingClosure(callback))

    fun assignModerator(meetingId: Long, cloudUsername: String, callback: (ChimeMeetingRoom, StatusInfo) -> Unit) =
        MeetingsBackend.assignModerator(meetingId, cloudUsername, ChimeMeetingHandlerAssignModeratorClosure(callback))

    fun assignPstnPin(meetingId: Long, callback: (ChimeMeetingRoom, StatusInfo) -> Unit) =
        MeetingsBackend.assignPstnPin(meetingId, ChimeMeetingHandlerAssignPstnPinClosure(callback))

    fun deletePstnPin(meetingId: Long, callback: (ChimeMeetingRoom, StatusInfo) -> Unit) =
        MeetingsBackend.deletePstnPin(meetingId, ChimeMeetingHandlerDeletePstnPinClosure(callback))

    // endregion

    // region meeting

    /** Joins the meeting in room [meetingId]; the id of the request is for [cancelRequest]. */
    fun joinMeeting(
        meetingId: Long,
        password: String,
        callback: (ChimeJoinMeetingInfo, ChimeMeetingRoom, Array<ChimeMeetingAttendee>, StatusInfo) -> Unit
    ): Int = MeetingsBackend.joinMeeting(meetingId, password, ChimeMeetingHandlerJoinMeetingClosure(callback))

    /**
     * Resumes with whatever the backend answers, failure included, so callers check info.success.
     */
    suspend fun getAttendees(meetingId: Long): Result<Array<ChimeMeetingAttendee>> = suspendCoroutine { cont ->
        MeetingsBackend.getAttendees(meetingId, ChimeMeetingHandlerGetAttendeesSuspendClosure(cont))
    }

    fun terminateMeeting(meetingId: Long, callback: (StatusInfo) -> Unit) =
        MeetingsBackend.terminateMeeting(meetingId, ChimeMeetingHandlerTerminateMeetingClosure(callback))

    fun kickAttendee(attendeeId: String, meetingId: Long, callback: (StatusInfo) -> Unit) =
        MeetingsBackend.kickAttendee(attendeeId, meetingId, ChimeMeetingHandlerKickAttendeeClosure(callback))

    /**
     * A page of the meeting's chat: from [pageStart] back in time, or ([notBefore] given) the
     * messages since then, which are [recent] ones the user has not seen.
     */
    fun getMessages(
        meetingId: Long,
        pageStart: String,
        onSuccess: (Array<ChimeChatMessage>, String, String, Boolean) -> Unit,
        onError: (StatusInfo) -> Unit,
        notBefore: String = "",
        recent: Boolean = false
    ) = MeetingsBackend.getMessages(
        meetingId, pageStart, notBefore,
        ChimeMeetingHandlerGetMessagesClosure(onSuccess, notBefore, recent, onError)
    )

    fun saveMessageOnBackend(meetingId: Long, content: String, callback: (String, StatusInfo) -> Unit) =
        MeetingsBackend.saveMessage(meetingId, content, ChimeMeetingHandlerSaveMessageOnBackendClosure(callback))

    fun startRecording(meetingId: Long, callback: (StatusInfo, RecordingStatus, String) -> Unit) =
        MeetingsBackend.startRecording(meetingId, ChimeMeetingHandlerStartRecordingClosure(callback))

    fun stopRecording(meetingId: Long, callback: (StatusInfo) -> Unit) =
        MeetingsBackend.stopRecording(meetingId, ChimeMeetingHandlerStopRecordingClosure(callback))

    /**
     * Takes a raw callback, while the lambda overload below wraps its callback in one.
     */
    fun getRecordingStatus(meetingId: Long, callback: MeetingHandlerCallback) =
        MeetingsBackend.getRecordingStatus(meetingId, callback)

    fun getRecordingStatus(meetingId: Long, callback: (StatusInfo, RecordingStatus, String) -> Unit) =
        getRecordingStatus(meetingId, ChimeMeetingHandlerGetRecordingStatusClosure(callback))

    /** The recording status, [attempts] times with [timeOut] ms between. */
    fun observeRecordingStatus(meetingId: Long, attempts: Int, timeOut: Long): Flow<Result<RecordingInfo>> =
        flow(ChimeMeetingHandlerObserveRecordingStatusFlowClosure(attempts, timeOut, this, meetingId))

    // endregion

    // region history and recordings

    fun getHistory(page: Long, callback: (Array<ChimeMeetingAttempt>, PageInfo, StatusInfo) -> Unit) =
        MeetingsBackend.getHistory(page, ChimeMeetingHandlerGetHistoryClosure(callback))

    fun getRecordings(page: Long, callback: (Array<ChimeRecording>, PageInfo, StatusInfo) -> Unit) =
        MeetingsBackend.getRecordings(page, ChimeMeetingHandlerGetRecordingsClosure(callback))

    fun downloadRecording(url: String, file: File, onComplete: (StatusInfo) -> Unit, onProgress: (Long, Long) -> Unit) =
        MeetingsBackend.downloadRecording(url, file, ChimeMeetingHandlerDownloadRecordingClosure(onComplete, onProgress))

    // endregion

    companion object {
        // The JvmName keeps the property getter from clashing with getInstance() on the JVM. The
        // lazy delegate creates one instance on first use, synchronised by default.
        @get:JvmName("instanceValue")
        val instance: ChimeMeetingHandler by lazy { ChimeMeetingHandler() }

        // Accessor for Java callers that returns the same single instance.
        fun getInstance(): ChimeMeetingHandler = instance
    }
}
