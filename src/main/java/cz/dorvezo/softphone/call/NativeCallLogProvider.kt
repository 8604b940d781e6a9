/*
 * Mirrors softphone call state changes into the device's native call log. While the service is
 * active and started, it registers itself with SDKListenersService. On each state change it checks
 * call-log permissions, then, on the main dispatcher under a mutex, looks up an existing row
 * matching the remote number and call start time. It updates that row if found, or inserts a new
 * row flagged as new. Row values come from createEntryValues, where the call type is chosen first
 * by state and then by direction, and provider I/O runs on Dispatchers.Default.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.BaseColumns
import android.provider.CallLog

import androidx.lifecycle.Lifecycle

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.PeerAddress
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.libsoftphone.telecom.TelecomUtil
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
class NativeCallLogProvider : ApplicationServices.ServiceImpl(), ApplicationServices.Service,
    Listeners.OnCallStateChanged {

    /**
     * Changed only through setActive; onServiceStarted registers the listener only while this is
     * true.
     */
    private var isActive = false
    private lateinit var sdkListenersService: SDKListenersService
    /**
     * Scope for posting entries; each launch starts on the main thread and then switches to
     * Dispatchers.Default for provider work.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)
    /**
     * Serializes posts so that one event's lookup and insert or update finish before the next
     * event's lookup starts; two quick state changes for one call therefore see each other's row
     * rather than both inserting.
     */
    private var mutex = Mutex()

    /**
     * Ignored when the manifest lacks the call-log permissions or the value is unchanged. If the
     * lifecycle is already STARTED, the change applies at once by starting or stopping the
     * service; otherwise only the flag is stored, and the next onServiceStarted reads it.
     */
    fun setActive(context: Context, isActive: Boolean) {
        if (isAvailable(context) && isActive != this.isActive) {
            this.isActive = isActive
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                if (this.isActive) {
                    onServiceStarted()
                } else {
                    onServiceStopped()
                }
            }
        }
    }

    /**
     * Must run before onServiceStarted, which reads the lateinit sdkListenersService.
     */
    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        sdkListenersService = resolver.getService(SDKListenersService::class.java)
    }

    override fun onServiceStarted() {
        if (isActive) {
            // The registration is disposed when the service stops, so deactivating through
            // setActive also unregisters the listener.
            disposeWhenStopped(sdkListenersService.register(this))
        }
    }

    override fun onCallStateChanged(call: CallEvent, state: Call.State) {
        postEntry(call, state)
    }

    private fun postEntry(event: CallEvent, state: Call.State) {
        // The runtime grant is checked on every event, so a revoked permission skips posting with
        // a warning.
        if (!checkPermission()) return
        mainDispatcher.launch {
            mutex.withLock {
                // Events without a remote user are dropped, since there is no number to match or
                // store.
                event.remoteUser?.let { remoteUser ->
                    val values = createEntryValues(event, state)
                    val selection = CALL_LOG_ENTRY_SELECTION
                    val selectionArgs =
                        arrayOf(
                            PeerAddress(remoteUser.originalTransportUri).get(),
                            event.date.time.toString()
                        )
                    // A limit of 1 is used because only the first matching row is updated. Number
                    // plus start time identify the call's row across its later state changes.
                    postEntry(queryCallLog(selection, selectionArgs, 1).firstOrNull(), values)
                    LOG.info("Posted entry to native call history : %s", values)
                }
            }
        }
    }

    private suspend fun postEntry(entry: CallLogEntry?, values: ContentValues) =
        withContext(Dispatchers.Default) {
            // No matching row means this is the first state posted for the call, so the row is
            // inserted and flagged as new. Later states overwrite that row by its _ID, for example
            // replacing an earlier duration with the final one.
            if (entry == null) {
                values.put(CallLog.Calls.NEW, 1)
                contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
            } else {
                val uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, entry.id.toLong())
                contentResolver.update(uri, values, null, null)
            }
            // Makes the block return Unit instead of the insert or update result.
            Unit
        }

    /**
     * Creates new content values to be posted as new entry to call history.
     */
    private fun createEntryValues(event: CallEvent, state: Call.State) =
        ContentValues().also {
            val remoteUser = event.remoteUser
            it.put(
                CallLog.Calls.NUMBER,
                PeerAddress(remoteUser?.originalTransportUri).get()
            )
            it.put(CallLog.Calls.DATE, event.date.time)
            it.put(CallLog.Calls.TYPE, getCallType(event, state))
            it.put(CallLog.Calls.DURATION, event.duration)
            val phoneAccountHandle =
                TelecomUtil.findSelfManagedPhoneAccountHandle(this)
            // Account columns are written only when a self-managed phone account handle is found;
            // otherwise the entry has no account fields.
            phoneAccountHandle.ifPresent { phoneAccountHandle ->
                it.put(CallLog.Calls.PHONE_ACCOUNT_ID, phoneAccountHandle.id)
                it.put(
                    CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
                    phoneAccountHandle.componentName.flattenToString()
                )
            }
        }

    /**
     * State takes priority over direction for missed, rejected and answered-elsewhere calls.
     * Answered elsewhere becomes ANSWERED_EXTERNALLY_TYPE only on API 25 and up; below that it
     * falls through, so direction 1 gives INCOMING_TYPE. Any direction other than 1 or 2 throws.
     */
    private fun getCallType(event: CallEvent, state: Call.State): Int {
        // Handle missed call types separately.
        when (state) {
            Call.State.IncomingMissed -> return CallLog.Calls.MISSED_TYPE
            Call.State.IncomingRejected -> return CallLog.Calls.REJECTED_TYPE
            Call.State.IncomingAnsweredElsewhere -> {
                if (Build.VERSION.SDK_INT >= 25) {
                    return CallLog.Calls.ANSWERED_EXTERNALLY_TYPE
                }
            }
            else -> {}
        }
        // Otherwise the type follows the call direction (1 = incoming, 2 = outgoing).
        return when (event.direction) {
            1 -> CallLog.Calls.INCOMING_TYPE
            2 -> CallLog.Calls.OUTGOING_TYPE
            else -> throw IllegalStateException("Error: can't determine call log call type")
        }
    }

    private suspend fun queryCallLog(
        selection: String,
        selectionArgs: Array<String>,
        limit: Int?
    ): List<CallLogEntry> {
        return withContext(Dispatchers.Default) {
            // A positive limit is sent as the "limit" query parameter; null or a value of zero or
            // less queries without a limit.
            val uri = if (limit != null && limit > 0) {
                CallLog.Calls.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", limit.toString())
                    .build()
            } else {
                CallLog.Calls.CONTENT_URI
            }
            query(
                uri,
                CALL_LOG_ENTRY_PROJECTION,
                selection,
                selectionArgs
            ) { cursor ->
                CallLogEntry(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)))
            }
        }
    }

    /**
     * Maps each cursor row in order and collects the results; use closes the cursor after
     * iteration, and a null cursor gives an empty list.
     */
    fun <T> query(
        uri: Uri,
        projection: Array<out String>,
        selection: String,
        selectionArgs: Array<out String>,
        processCursor: (Cursor) -> T
    ): List<T> {
        val result: MutableList<T> = mutableListOf()
        contentResolver.query(
            uri, projection, selection, selectionArgs, null
        )?.use {
            while (it.moveToNext()) {
                result.add(processCursor(it))
            }
        }
        return result
    }

    /**
     * Returns true if we have the required permissions to post entries to native call history.
     */
    private fun checkPermission(): Boolean {
        val permission = Permission.fromStrings(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
        )
        // Both READ_CALL_LOG and WRITE_CALL_LOG must be granted, since posting first queries and
        // then writes.
        return permission.isGranted.also {
            if (!it) {
                LOG.warning("Can't post entry to native call history due to missing permission.")
            }
        }
    }

    data class CallLogEntry(val id: Int)

    companion object {
        private val LOG = Log(NativeCallLogProvider::class.java)
        /**
         * Matches on number and exact start time in milliseconds; postEntry supplies the arguments
         * in that order.
         */
        private const val CALL_LOG_ENTRY_SELECTION =
            "${CallLog.Calls.NUMBER} = ? AND ${CallLog.Calls.DATE} = ?"
        internal val CALL_LOG_ENTRY_PROJECTION =
            arrayOf(BaseColumns._ID)

        /**
         * Checks only that the manifest declares both permissions, not that they are granted;
         * checkPermission covers the runtime grant.
         */
        fun isAvailable(context: Context): Boolean =
            Permission.getManifestPermissions().containsAll(
                listOf(
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG
                )
            )
    }
}
