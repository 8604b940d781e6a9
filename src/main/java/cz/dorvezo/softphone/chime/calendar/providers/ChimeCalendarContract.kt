/*
 * Translates this app's field names into Android CalendarContract column names and builds the
 * intent that opens the native event editor. Calendars and Events each map their own names to
 * native columns and hand that map to the shared convertSelection, which rewrites a selection
 * string one token at a time. ScheduleEventWithNativeUIContract gets an event intent from the
 * provider for the input calendar's type and fills it with native extras.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract as AndroidNativeCalendarContract
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders.ScheduleEventData
import cz.dorvezo.softphone.chime.calendar.data.CalendarType

internal class ChimeCalendarContract {

    class Calendars {
        companion object {
            const val ID = "id"
            const val OWNER_ACCOUNT = "ownerAccount"
            const val CALENDAR_DISPLAY_NAME = "calendarName"

            fun convertSelectionToNative(chimeSelectionString: String): String {
                return convertSelection(nativeContractMapping, chimeSelectionString)
            }

            private val nativeContractMapping = mapOf(
                ID to AndroidNativeCalendarContract.Calendars._ID,
                OWNER_ACCOUNT to AndroidNativeCalendarContract.Calendars.OWNER_ACCOUNT,
                CALENDAR_DISPLAY_NAME to AndroidNativeCalendarContract.Calendars.CALENDAR_DISPLAY_NAME
            )
        }
    }

    class Events {
        companion object {
            /**
             * "id" matches only as a standalone token, so it is not rewritten inside "calendarId"
             * or "ownerAccount".
             */
            const val ID = "id"
            const val CALENDAR_ID = "calendarId"
            const val OWNER_ACCOUNT = "ownerAccount"
            const val TITLE = "title"
            const val DESCRIPTION = "description"
            const val DTSTART = "eventStartDate"
            const val DTEND = "eventEndDate"

            fun convertSelectionToNative(chimeSelectionString: String): String {
                return convertSelection(nativeContractMapping, chimeSelectionString)
            }

            private val nativeContractMapping = mapOf(
                ID to AndroidNativeCalendarContract.Events._ID,
                CALENDAR_ID to AndroidNativeCalendarContract.Events.CALENDAR_ID,
                OWNER_ACCOUNT to AndroidNativeCalendarContract.Events.OWNER_ACCOUNT,
                TITLE to AndroidNativeCalendarContract.Events.TITLE,
                DESCRIPTION to AndroidNativeCalendarContract.Events.DESCRIPTION,
                DTSTART to AndroidNativeCalendarContract.Events.DTSTART,
                DTEND to AndroidNativeCalendarContract.Events.DTEND
            )
        }
    }

    class ScheduleEventWithNativeUIContract(
        private val findProvider: (CalendarType) -> CalendarProviderInterface
    ) : ActivityResultContract<ScheduleEventData, String?>() {
        /**
         * If the provider returns no intent, an empty Intent without any of these extras is
         * launched.
         */
        override fun createIntent(context: Context, input: ScheduleEventData): Intent {
            val provider = findProvider(input.calendar.calendarType)
            return provider.getEventIntent(input.event)?.apply {
                putExtra(AndroidNativeCalendarContract.Events.OWNER_ACCOUNT, input.event.ownerAccount)
                putExtra(AndroidNativeCalendarContract.Events.CALENDAR_ID, input.event.calendarId)
                // Passed intent is send to native calendar, which expects given fields names
                putExtra(AndroidNativeCalendarContract.Events.TITLE, input.event.title)
                putExtra(AndroidNativeCalendarContract.Events.DESCRIPTION, input.event.description)
                putExtra(AndroidNativeCalendarContract.EXTRA_EVENT_BEGIN_TIME, input.event.eventStartDate.time)
                putExtra(AndroidNativeCalendarContract.EXTRA_EVENT_END_TIME, input.event.eventEndDate.time)
            } ?: Intent()
        }

        /**
         * Yields the result intent's string form, or null when the activity returned no intent.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): String? = intent?.toString()
    }

    companion object {
        /**
         * Keys are applied in map insertion order. They must be bounded by spaces or by the
         * string's ends, so "title=?" is left as is, while "title = ?" becomes the native TITLE
         * column followed by " = ?".
         */
        private fun convertSelection(adapterMap: Map<String, String>, chimeSelectionString: String): String {
            val builder = StringBuilder(chimeSelectionString)
            adapterMap.entries.forEach { (key, value) ->
                val item = Regex("(^| )$key( |\$)").find(builder, 0)?.value
                if (!item.isNullOrEmpty()) {
                    // Only the key inside the match is swapped, so the surrounding spaces are
                    // kept.
                    val replacement = item.replace(key, value)
                    // Replaces every occurrence that has the same surrounding spaces as the first
                    // match. The keys are letters only, so the match has no special regex
                    // characters.
                    val pattern = Regex(item)
                    val replaced = pattern.replace(builder, replacement)
                    // The builder is refilled so that the next key works on the string as already
                    // rewritten.
                    builder.clear()
                    builder.append(replaced)
                }
            }
            return builder.toString()
        }
    }
}
