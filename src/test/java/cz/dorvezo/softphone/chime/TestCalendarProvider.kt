/*
 * Serves calendar and event rows from an in-memory SQLite database that onCreate builds, so
 * onCreate must run before any query or insert. A path starting with /calendars reads the
 * Calendars table. Every other path reads the Events view, which joins each raw event to its
 * calendar's ownerAccount and account_type. Event inserts go to EventsRaw underneath the view.
 * Updates and deletes change nothing and report zero rows.
 */
package cz.dorvezo.softphone.chime

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * The device calendar as Android's calendar provider serves it, in memory: calendars, and events
 * seen with their calendar's account columns.
 */
class TestCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // SQLiteDatabase.create(null) opens a database held only in memory, so each provider
        // instance starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, ownerAccount TEXT, account_type TEXT)")
        db.execSQL(
            "CREATE TABLE EventsRaw (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, " +
                "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, deleted INTEGER DEFAULT 0)"
        )
        // The view uses an inner join, so an event whose calendar_id matches no Calendars row
        // never shows in queries.
        db.execSQL(
            "CREATE VIEW Events AS SELECT EventsRaw.*, ownerAccount, account_type FROM EventsRaw " +
                "JOIN Calendars ON Calendars._id = EventsRaw.calendar_id"
        )
        return true
    }

    /**
     * The path prefix picks the table: .../calendars/3 reads Calendars and .../events reads
     * Events. A Uri without a path throws at the !!.
     */
    private fun table(uri: Uri) = if (uri.path!!.startsWith("/calendars")) "Calendars" else "Events"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Events is a view and cannot take rows, so event inserts are written to EventsRaw and
        // then seen through the view.
        val table = table(uri).let { if (it == "Events") "EventsRaw" else it }
        // db.insert returns the new row id, or -1 on failure, and that number is appended to the
        // request uri, so .../events becomes .../events/5.
        return ContentUris.withAppendedId(uri, db.insert(table, null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
