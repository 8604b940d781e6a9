package cz.dorvezo.util

import android.content.Context
import java.util.Date

/**
 * Date checks and texts for the lists that group items by day.
 */
interface Formatter {
    fun isBetween(value: Date, start: Date, stop: Date): Boolean
    fun isToday(value: Date): Boolean
    fun isTomorrow(value: Date): Boolean
    fun isYesterday(value: Date): Boolean
    fun getFormattedDate(context: Context, date: Date): String
    fun getShortenedFormattedDate(context: Context, date: Date): String
    /**
     * These compare an item's date with the one before it, to tell where a new group starts.
     */
    fun isSameYear(currentEventDate: Date, previousEventDate: Date): Boolean
    fun isSameDay(currentEventDate: Date, previousEventDate: Date): Boolean
}
