/*
 * Shows a dialog saying that a calendar type is handled by its own app, and offers to open that
 * app's Play Store listing. The type arrives as a string argument under CALENDAR_TYPE and is
 * parsed with CalendarType.from. When it is missing or unparsed, the fragment dismisses itself,
 * but an AlertDialog with the inflated layout is still built and returned. Only GOOGLE and
 * OFFICE_365 map to an app name and package.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingScheduleSupportUiDialogBinding
import cz.dorvezo.softphone.chime.calendar.data.CalendarType

class CalendarUISupportDialog : DialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // This is null when the argument is absent or from yields null.
    val calendarType =
      arguments
        ?.getString(CALENDAR_TYPE)
        ?.let { CalendarType.from(it) }

    val binding =
      ChimeMeetingScheduleSupportUiDialogBinding.inflate(LayoutInflater.from(requireContext()))

    // The let block ends in a Unit-returning call, so the elvis dismiss runs only when
    // calendarType is null.
    calendarType?.let { type ->
      val dialogContent =
        AndroidUtil.getResources().getString(
          R.string.chime_meeting_schedule_event_ui_support_dialog_description,
          getApplicationName(type))
      binding.meetingScheduleAppSupportDialogDescription.text = dialogContent

      binding.cancelButton.setOnClickListener { dismiss() }
      binding.closeButton.setOnClickListener { dismiss() }
      // Opens the store listing first and then closes the dialog.
      binding.reviewButton.setOnClickListener {
        showOnGooglePlay(type)
        dismiss()
      }
    } ?: dismiss()

    // The window background is made transparent so only the inflated layout's own drawing shows
    // around the content.
    return AlertDialog.Builder(requireContext())
      .apply { setView(binding.root) }
      .create().apply {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      }
  }

  /**
   * Any other type yields an empty string, which is then formatted into the description as is.
   */
  private fun getApplicationName(calendarType: CalendarType): String {
    return when(calendarType) {
      CalendarType.GOOGLE -> AndroidUtil.getResources().getString(R.string.google_calendar)
      CalendarType.OFFICE_365 -> AndroidUtil.getResources().getString(R.string.chime_meeting_calendar_app_office365_name)
      else -> ""
    }
  }

  private fun showOnGooglePlay(calendarType: CalendarType) {
    val packageName = when (calendarType) {
      CalendarType.GOOGLE -> "com.google.android.calendar"
      CalendarType.OFFICE_365 -> "com.microsoft.office.outlook"
      else -> ""
    }

    // Types with no known package open nothing.
    if (packageName.isEmpty()) return

    // For example, GOOGLE builds the URL ending in id=com.google.android.calendar, and setting the
    // package directs the view intent to the Play Store app.
    val intent = Intent(Intent.ACTION_VIEW).apply {
      data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
      `package` = "com.android.vending"
    }

    startActivity(intent)
  }

  companion object {
    const val TAG = "CalendarUISupportDialog"
    /**
     * This is the argument key read in onCreateDialog.
     */
    const val CALENDAR_TYPE = "calendar_type"
  }

}
