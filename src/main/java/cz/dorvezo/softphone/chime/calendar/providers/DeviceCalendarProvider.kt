/*
 * Reads and writes calendars and events through Android's calendar content provider, limited to
 * accounts of the types given to the constructor. The Google and Office 365 subclasses differ only
 * in those account types and in their sign-in test. Each query converts a selection written with
 * ChimeCalendarContract names to native column names, ANDs it with an account-type filter, and
 * appends the account types after the caller's arguments. The query runs on the calling thread,
 * and the callback is then called on that same thread. Events written by onScheduleEvent are
 * announced to registered callbacks until release clears them.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.provider.CalendarContract
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.ProviderState
import cz.dorvezo.util.InternalLiveData
import cz.dorvezo.util.Permissions
import java.util.Date
import java.util.TimeZone

/**
 * The calendars of the device (Android's calendar provider) that belong to accounts of
 * [accountTypes]. Selections name the columns as [ChimeCalendarContract] does.
 */
internal abstract class DeviceCalendarProvider(
    protected val context: Context,
    override val calendarsStateInfo: InternalLiveData<CalendarsStateInfo>,
    private val accountTypes: List<String>
) : CalendarProviderInterface {
    /**
     * Filled by onEventScheduled and emptied by release; the same callback added twice is called
     * twice.
     */
    private val scheduledCallbacks = mutableListOf<(ChimeCalendarEvent) -> Unit>()

    /** Whether the user is signed in, access aside. */
    protected abstract fun isSignedIn(): Boolean

    /** Reports the provider's state from the access and the sign-in. */
    fun refreshState() {
        // Only LoggedIn or LoggedOut is written here, never Sync. For example, Office 365 with the
        // permission granted but an empty authorization code is LoggedOut.
        val state = if (hasAccess() && isSignedIn()) ProviderState.LoggedIn else ProviderState.LoggedOut
        calendarsStateInfo.updateValue { it.internal[calendarType] = state }
    }

    override fun hasAccess() = Permissions.CALENDAR.isGranted

    /**
     * Gives one ACCOUNT_TYPE = ? test per account type, ORed inside parentheses; the three Office
     * 365 types give three tests. The account list must not be empty, or the filter is only an
     * empty pair of parentheses.
     */
    private fun accountSelection(): String =
        accountTypes.joinToString(" OR ", "( ", " )") { "${CalendarContract.Calendars.ACCOUNT_TYPE} = ?" }

    override fun queryCalendars(selection: String, args: Array<String>, callback: (List<ChimeCalendar>) -> Unit) {
        val calendars = mutableListOf<ChimeCalendar>()
        val nativeSelection = ChimeCalendarContract.Calendars.convertSelectionToNative(selection)
        // The caller's arguments go first because its selection comes first in the joined string,
        // and placeholders are bound in order. A null cursor yields an empty list, and use closes
        // the cursor.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
            ),
            join(nativeSelection, accountSelection()),
            args + accountTypes,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // The indexes follow the projection above (id, display name, owner account); a
                // change there must change them too. The calendar is tagged with this provider's
                // type.
                calendars.add(ChimeCalendar(cursor.getString(0), cursor.getString(1), cursor.getString(2)).also {
                    it.calendarType = calendarType
                })
            }
        }
        callback(calendars)
    }

    override fun queryEvents(selection: String, args: Array<String>, callback: (List<ChimeCalendarEvent>) -> Unit) {
        val events = mutableListOf<ChimeCalendarEvent>()
        val nativeSelection = ChimeCalendarContract.Events.convertSelectionToNative(selection)
        // A selection s gives "( ( s ) AND ( ACCOUNT_TYPE = ? ... ) ) AND DELETED = 0". Deleted
        // rows are left out, and rows come sorted by start time.
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.OWNER_ACCOUNT,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND
            ),
            join(join(nativeSelection, accountSelection()), "${CalendarContract.Events.DELETED} = 0"),
            args + accountTypes,
            "${CalendarContract.Events.DTSTART} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) events.add(toEvent(cursor))
        }
        callback(events)
    }

    /**
     * The indexes follow the events projection; a null owner account becomes an empty string, and
     * start and end are read as epoch milliseconds.
     */
    private fun toEvent(cursor: Cursor) = ChimeCalendarEvent(
        cursor.getString(0),
        cursor.getString(1),
        cursor.getString(2) ?: "",
        cursor.getString(3),
        cursor.getString(4),
        Date(cursor.getLong(5)),
        Date(cursor.getLong(6))
    )

    /** Writes the event into its calendar; the callbacks of [onEventScheduled] hear it with its id. */
    override fun onScheduleEvent(event: ChimeCalendarEvent) {
        val values = ContentValues().apply {
            // calendarId must be a numeric string, or toLong throws NumberFormatException.
            put(CalendarContract.Events.CALENDAR_ID, event.calendarId.toLong())
            put(CalendarContract.Events.TITLE, event.title)
            put(CalendarContract.Events.DESCRIPTION, event.description)
            put(CalendarContract.Events.DTSTART, event.eventStartDate.time)
            put(CalendarContract.Events.DTEND, event.eventEndDate.time)
            // The calendar provider needs a time zone on insert; the device default is used.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        // When the insert returns no row, the event gets no id and no callback is called.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return
        // The id is the numeric last path segment of the new row's uri, set on the passed event
        // object itself.
        event.id = ContentUris.parseId(uri).toString()
        // A copy is iterated so that a callback may add or clear callbacks without breaking the
        // loop.
        scheduledCallbacks.toList().forEach { it(event) }
    }

    override fun onEventScheduled(callback: (ChimeCalendarEvent) -> Unit) {
        scheduledCallbacks.add(callback)
    }

    /**
     * True when some installed activity handles the same insert intent that getEventIntent
     * returns.
     */
    override fun hasUI(): Boolean = insertIntent().resolveActivity(context.packageManager) != null

    /** Opens the calendar app at [date]. */
    override fun getCalendarIntent(date: Date): Intent? =
        Intent(Intent.ACTION_VIEW).setData(
            CalendarContract.CONTENT_URI.buildUpon().appendPath("time").let {
                // Appends the date's epoch milliseconds after "time", which gives the calendar
                // provider's view-by-time uri.
                ContentUris.appendId(it, date.time)
            }.build()
        )

    /** Lets the calendar app create the event. */
    override fun getEventIntent(event: ChimeCalendarEvent): Intent? = insertIntent()

    private fun insertIntent() = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)

    /**
     * Only the callbacks are dropped; queries and state refreshes keep working.
     */
    override fun release() {
        scheduledCallbacks.clear()
    }

    /**
     * A blank first part yields the second alone; otherwise, for example, join("a = ?", "b") gives
     * "( a = ? ) AND b".
     */
    private fun join(first: String, second: String) =
        if (first.isBlank()) second else "( $first ) AND $second"
}

/** The device calendars of Google accounts. */
internal class GoogleCalendarProvider(context: Context, stateInfo: InternalLiveData<CalendarsStateInfo>) :
    DeviceCalendarProvider(context, stateInfo, listOf("com.google")) {
    /**
     * The type keys this provider's entry in the shared state and is what findProvider matches.
     */
    override val calendarType = cz.dorvezo.softphone.chime.calendar.data.CalendarType.GOOGLE

    /**
     * Google counts as signed in whenever the calendar permission is granted, since refreshState
     * also requires hasAccess.
     */
    override fun isSignedIn() = true
}

/** The device calendars of Exchange (Office 365) accounts, once the user signed in to Office 365. */
internal class Office365CalendarProvider(context: Context, stateInfo: InternalLiveData<CalendarsStateInfo>) :
    DeviceCalendarProvider(
        context, stateInfo,
        listOf("com.microsoft.office.outlook.USER_ACCOUNT", "com.android.exchange", "com.google.android.gm.exchange")
    ) {
    override val calendarType = cz.dorvezo.softphone.chime.calendar.data.CalendarType.OFFICE_365

    /**
     * Signed in while the stored Office 365 authorization code is non-empty; signOutCalendar
     * empties it.
     */
    override fun isSignedIn() =
        cz.dorvezo.softphone.content.SoftphoneGuiContext.instance().office365AuthorizationCode.get().isNotEmpty()
}
