/*
 * Singleton Formatter that classifies dates against today's local midnights, formats dates with
 * DateUtils, and formats durations with Android string and plural resources. Each day-relative
 * method on the object builds a new FormatterContext from DateBoundaries.now(), so answers track
 * the clock at the moment of the call and nothing is cached. FormatterContext holds fixed
 * boundaries but routes its shortened formatting and its year and day checks back through the
 * object. formatDuration splits seconds into hours, minutes and seconds, then picks the numeric
 * form or one of two plural resource sets.
 */
package cz.dorvezo.util

import android.content.Context
import android.text.format.DateUtils
import cz.dorvezo.gui.R
import java.util.Calendar
import java.util.Date

object DateTimeFormatter : Formatter {

    enum class FormatType { Number, Text, FullText }

    /**
     * Computes new boundaries on every call. Two calls on either side of midnight can disagree.
     */
    fun getDateBoundaries(): DateBoundaries{
        return DateBoundaries.now()
    }

    fun getFormatterContext(): FormatterContext {
        return FormatterContext(getDateBoundaries())
    }

    override fun isBetween(value: Date, start: Date, stop: Date): Boolean {
        return getFormatterContext().isBetween(value, start, stop)
    }

    override fun isToday(value: Date): Boolean {
        return getFormatterContext().isToday(value)
    }

    override fun isTomorrow(value: Date): Boolean {
        return getFormatterContext().isTomorrow(value)
    }

    override fun isYesterday(value: Date): Boolean {
        return getFormatterContext().isYesterday(value)
    }

    override fun getFormattedDate(context: Context, date: Date): String {
        return getFormatterContext().getFormattedDate(context, date)
    }

    override fun getShortenedFormattedDate(context: Context, date: Date): String {
        return getFormatterContext().getShortenedFormattedDate(context, date)
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, so the year is the local year.
     */
    override fun isSameYear(currentEventDate: Date, previousEventDate: Date): Boolean {
        val currentCal = Calendar.getInstance()
        val previousCal = Calendar.getInstance()

        currentCal.time = currentEventDate
        previousCal.time = previousEventDate
        return currentCal[Calendar.YEAR] == previousCal[Calendar.YEAR]
    }
    override fun isSameDay(currentEventDate: Date, previousEventDate: Date): Boolean {
        val currentCal = Calendar.getInstance()
        val previousCal = Calendar.getInstance()

        currentCal.time = currentEventDate
        previousCal.time = previousEventDate
        // All three fields are needed, because the same day-of-month comes back every month.
        return currentCal[Calendar.DAY_OF_MONTH] == previousCal[Calendar.DAY_OF_MONTH] && //day in month
                currentCal[Calendar.MONTH] == previousCal[Calendar.MONTH] && // month
                currentCal[Calendar.YEAR] == previousCal[Calendar.YEAR] // year
    }

    /**
     * Example: 3725 seconds gives 62 minutes and 5 seconds, then 1 hour and 2 minutes. Number
     * yields the h:mm:ss resource, and both text types drop the 5 seconds.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDuration(context: Context, elapsedSeconds: Long, type: FormatType = FormatType.Number): String {
        var seconds = elapsedSeconds
        var minutes = 0
        var hours = 0
        // Under 60 seconds, minutes and hours stay zero and the value passes through unchanged.
        if (seconds >= 60) {
            minutes = seconds.toInt() / 60
            seconds = (seconds % 60)
        }
        if (minutes >= 60) {
            hours = minutes / 60
            minutes %= 60
        }

        val sec = seconds.toInt()
        return when (type) {
            FormatType.Text -> formatDurationToText(context, hours, minutes, sec, R.plurals.hours, R.plurals.minutes, R.plurals.seconds)
            // Any type other than Text or FullText falls to the numeric form. Text and FullText
            // differ only in which plural resources they use.
            FormatType.FullText -> formatDurationToText(context, hours, minutes, sec, R.plurals.hours_tb, R.plurals.minutes_tb, R.plurals.seconds_tb)
            else -> formatDurationToNumber(context, hours, minutes, sec)
        }
    }

    /**
     * formats duration to number format:
     *
     * hour > 0: h:mm:ss
     * else: mm:ss
     */
    private fun formatDurationToNumber(context: Context, hour: Int, min: Int, sec: Int): String {
        return if (hour > 0) {
            context.resources.getString(R.string.lbl_duration_hms, hour, min, sec)
        } else {
            context.resources.getString(R.string.lbl_duration_ms, min, sec)
        }
    }

    /**
     * formats duration to text format
     *
     * hour > 0: x hours y minutes
     * else, min > 0: y minutes and z seconds
     * else: z seconds
     */
    private fun formatDurationToText(context: Context, hour: Int, min: Int, sec: Int, resHour: Int, resMin: Int, resSec: Int): String {
        var duration = ""

        // Only the two largest units are shown. With hours present, the seconds are ignored.
        if (hour > 0) {
            duration = getDuration(context, hour, min, resHour, resMin)
        }
        else if (min > 0) {
            duration = getDuration(context, min, sec, resMin, resSec)
        }
        else {
            duration = context.resources.getQuantityString(resSec, sec, sec)
        }

        return duration;
    }

    private fun getDuration (context: Context, unit1: Int, unit2: Int, res1: Int, res2: Int): String {
        // A unit of zero becomes an empty string, which can leave stray whitespace around
        // lbl_duration's separator. The loop below trims it.
        val str = context.resources.getString(R.string.lbl_duration, getDurationUnit(context, unit1, res1), getDurationUnit(context, unit2, res2))

        var start = 0
        var end = str.length - 1

        var leadingWhitespaceHandled = false
        // First advances start past leading chars <= ' ', then moves end back past trailing ones.
        // If the string is all whitespace, start passes end and the result is empty.
        while (start <= end) {
            val s = if (leadingWhitespaceHandled) end else start
            val leadingWhitespace = str[s] <= ' '
            if (!leadingWhitespaceHandled) {
                if (!leadingWhitespace) {
                    leadingWhitespaceHandled = true
                } else {
                    start++
                }
            } else {
                if (!leadingWhitespace) {
                    break
                }
                end--
            }
        }

        return str.subSequence(start, end + 1).toString()
    }

    private fun getDurationUnit(context: Context, unit: Int, res: Int): String {
        // Zero or negative units yield "", so "1 hour" shows instead of "1 hour 0 minutes".
        return if(unit > 0) {
            context.resources.getQuantityString(res, unit, unit)
        }
        else {
            ""
        }
    }

    /**
     * Local midnights bounding the day-relative checks. Each field marks the start of its day.
     */
    data class DateBoundaries(
            val today: Date,
            val yesterday: Date,
            val tomorrow: Date,
            val dayAfterTomorrow: Date,
            val weekAgo: Date)
    {
        companion object {
            fun now(): DateBoundaries {
                val time = Calendar.getInstance()
                time.time = Date()
                time[Calendar.HOUR] = 0
                time[Calendar.MINUTE] = 0
                time[Calendar.SECOND] = 0
                time[Calendar.MILLISECOND] = 0
                // Setting HOUR_OF_DAY last pins the time to 00:00 regardless of AM/PM.
                time[Calendar.HOUR_OF_DAY] = 0

                val today = time.time

                // The offsets accumulate: -1 gives yesterday, +2 gives tomorrow, and +1 gives the
                // day after. Then -9 lands seven days before today.
                time.add(Calendar.DATE, -1)
                val yesterday = time.time

                time.add(Calendar.DATE, 2)
                val tomorrow = time.time

                time.add(Calendar.DATE, 1)
                val dayAfterTomorrow = time.time

                time.add(Calendar.DATE, -9)
                val weekAgo = time.time

                return DateBoundaries(today, yesterday, tomorrow, dayAfterTomorrow, weekAgo)
            }
        }
    }

    class FormatterContext(val boundaries: DateBoundaries): Formatter {

        override fun isBetween(value: Date, start: Date, stop: Date): Boolean {
            // Both ends are inclusive, so a value exactly at tomorrow's midnight counts as both
            // today and tomorrow.
            return (value.after(start) || start == value) && (value.before(stop) || stop == value)
        }

        override fun isToday(value: Date): Boolean {
            return isBetween(value, boundaries.today, boundaries.tomorrow)
        }

        override fun isTomorrow(value: Date): Boolean {
            return isBetween(value, boundaries.tomorrow, boundaries.dayAfterTomorrow)
        }

        override fun isYesterday(value: Date): Boolean {
            return isBetween(value, boundaries.yesterday, boundaries.today)
        }

        override fun getFormattedDate(context: Context, date: Date): String {
            // When the date falls in the current year, the year is left out of the formatted text.
            val year = isSameYear(boundaries.today, date)

            return context.let { DateUtils.formatDateTime(it, date.time, if (year) DateUtils.FORMAT_NO_YEAR else DateUtils.FORMAT_SHOW_YEAR) }
        }

        override fun getShortenedFormattedDate(context: Context, date: Date): String {
            // These checks go through the object, so they use fresh boundaries rather than this
            // context's. Tomorrow is tested first, so the shared midnight is labelled as tomorrow.
            return when {
                DateTimeFormatter.isTomorrow(date) -> context.getString(R.string.day_tomorrow)
                DateTimeFormatter.isToday(date) -> context.getString(R.string.today)
                DateTimeFormatter.isYesterday(date) -> context.getString(R.string.yesterday)
                else -> DateTimeFormatter.getFormattedDate(context, date)
            }
        }

        override fun isSameYear(currentEventDate: Date, previousEventDate: Date): Boolean {
            return DateTimeFormatter.isSameYear(currentEventDate, previousEventDate)
        }

        override fun isSameDay(currentEventDate: Date, previousEventDate: Date): Boolean {
            return DateTimeFormatter.isSameDay(currentEventDate, previousEventDate)
        }
    }

    /**
     * Returns midnight at the start of the current local day, the same instant as
     * DateBoundaries.now().today.
     */
    val currentTime: Date
        get(){
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar[Calendar.HOUR] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            calendar[Calendar.HOUR_OF_DAY] = 0

            return calendar.time
        }
}
