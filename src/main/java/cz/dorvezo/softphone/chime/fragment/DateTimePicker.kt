/*
 * Shows Android date and/or time picker dialogs and hands the chosen moment, as a Date, to one
 * pending callback. A non-null callback marks a pick in progress, so further show calls are
 * ignored until a dialog's dismiss listener clears it. In the combined mode, onDateSet stores the
 * date in selection and opens the time dialog. ignoreDismiss lets the callback survive the date
 * dialog's dismissal. onTimeSet then puts the hour and minute onto the stored day.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import java.util.Calendar
import java.util.Date

class DateTimePicker(private val context: Context) :
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener
{
    // Acts as the busy flag for the show methods, and only onDismiss clears it; invoking it does
    // not reset it.
    private var callback: ((Date) -> Unit)? = null
    // Decides whether onDateSet opens the time dialog or reports the date at once.
    private var pickDateTime = false
    // Day picked in the first step of the combined flow; both the time dialog's start value and
    // onTimeSet's result take their day from it.
    private var selection: Date? = null
    // Lets exactly one dismissal skip clearing the callback, and that dismissal resets it.
    private var ignoreDismiss = false

    fun showPickDateAndTime(callback: (Date) -> Unit) {
        if (this.callback != null) {
            return
        }
        this.callback = callback
        this.selection = null
        this.pickDateTime = true
        createDateDialog().show()
    }

    fun showPickDate(callback: (Date) -> Unit) {
        if (this.callback != null) {
            return
        }
        this.callback = callback
        this.selection = null
        this.pickDateTime = false
        createDateDialog().show()
    }

    fun showPickTime(callback: (Date) -> Unit) {
        if (this.callback != null) {
            return
        }
        this.callback = callback
        this.selection = null
        this.pickDateTime = false
        createTimeDialog().show()
    }

    private fun createDateDialog(): Dialog {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(context, this, year, month, day)
        dialog.setOnDismissListener { onDismiss() }
        return dialog
    }

    // Starts at the selected date's time of day if there is one, otherwise at the current time, in
    // 24-hour mode.
    private fun createTimeDialog(): Dialog {
        val calendar = Calendar.getInstance()
        if (selection != null) {
            calendar.setTime(selection!!)
        }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val dialog = TimePickerDialog(context, this, hour, minute, true)
        dialog.setOnDismissListener { onDismiss() }
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        // Only year, month and day are replaced, so hour, minute, seconds and milliseconds keep
        // the current clock values; a date-only pick therefore reports today's time of day.
        calendar.set(year, month, day)
        if (pickDateTime) {
            // The date dialog is dismissed right after this; keep the callback for the time dialog
            ignoreDismiss = true
            selection = calendar.time
            createTimeDialog().show()
        } else {
            callback?.invoke(calendar.time)
        }
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val calendar = Calendar.getInstance()
        if (selection != null) {
            calendar.setTime(selection!!)
        }
        // Seconds and milliseconds are not reset and keep the current clock values.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        callback?.invoke(calendar.getTime())
    }

    private fun onDismiss() {
        if (ignoreDismiss) {
            ignoreDismiss = false
        } else {
            callback = null
        }
    }
}
