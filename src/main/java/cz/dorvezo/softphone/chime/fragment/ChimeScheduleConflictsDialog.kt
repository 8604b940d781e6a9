/*
 * Shows a dialog listing two groups of calendar events, conflict events and close-together events,
 * read as parcelable arrays from the fragment arguments. onCreateDialog unpacks both arrays and
 * createAlertDialog inflates the layout, filling each section with getContentString's text or
 * hiding that section when the text is empty. Confirm and review clicks are forwarded to the
 * parent's DialogInterface; only confirm and cancel dismiss the dialog.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingScheduleConflictsDialogBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.util.WithParentInterfaceMixin

class ChimeScheduleConflictsDialog : DialogFragment(),
    WithParentInterfaceMixin<ChimeScheduleConflictsDialog.DialogInterface> {
    override val parentType = DialogInterface::class

    companion object {
        const val TAG = "ChimeScheduleConflictsDialog"
        const val CONFLICT_EVENTS = "conflict_events"
        const val CLOSE_TOGETHER_EVENTS = "close_together_events"
    }

    interface DialogInterface {
        fun onConfirmClicked()
        fun onReviewConflictsClicked()
    }

    /**
     * Maximum number of events listed per section; any further events collapse into a single "..."
     * line.
     */
    private val displayLimit = 3

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // filterIsInstance drops array entries that are not ChimeCalendarEvent; a missing key or
        // null arguments yields null, which getContentString turns into an empty string.
        return createAlertDialog(
            conflictEvents = arguments?.getParcelableArray(CONFLICT_EVENTS)?.filterIsInstance<ChimeCalendarEvent>()?.toTypedArray(),
            closeEvents = arguments?.getParcelableArray(CLOSE_TOGETHER_EVENTS)?.filterIsInstance<ChimeCalendarEvent>()?.toTypedArray()
        )
    }

    private fun createAlertDialog(
        conflictEvents: Array<ChimeCalendarEvent>?,
        closeEvents: Array<ChimeCalendarEvent>?
    ): Dialog {
        // Execution continues after dismiss(), so a dialog is still built and returned, with both
        // sections hidden.
        if (conflictEvents.isNullOrEmpty() && closeEvents.isNullOrEmpty()) dismiss()
        val dialogBinding = ChimeMeetingScheduleConflictsDialogBinding.inflate(LayoutInflater.from(requireContext()))
        val overlapString = getContentString(conflictEvents)
        val closeString = getContentString(closeEvents)

        // An empty string means the array was null or empty, so the whole section layout is
        // removed rather than shown blank.
        if (overlapString.isNotEmpty()) dialogBinding.meetingScheduleConflictsOverlapContent.text =
            overlapString
        else dialogBinding.meetingScheduleConflictsOverlapLayout.visibility = View.GONE

        if (closeString.isNotEmpty()) dialogBinding.meetingScheduleConflictsCloseContent.text =
            closeString
        else dialogBinding.meetingScheduleConflictsCloseLayout.visibility = View.GONE

        dialogBinding.cancelButton.setOnClickListener { dismiss() }
        dialogBinding.confirmButton.setOnClickListener {
            parentInterface?.onConfirmClicked()
            dismiss()
        }
        // The parent is notified but the dialog stays open.
        dialogBinding.reviewButton.setOnClickListener {
            parentInterface?.onReviewConflictsClicked()
        }

        return AlertDialog.Builder(requireContext()).apply {
            setView(dialogBinding.root)
        }.create().apply {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Generates content string from an array of [ChimeCalendarEvent].
     * The string would be in format: "event1 : hh:mm - hh:mm
     *                                 event2 : hh:mm - ..."
     */
    private fun getContentString(events: Array<ChimeCalendarEvent>?): String {
        val strBuilder = StringBuilder()
        events?.let { events_ ->
            for ((idx, event) in events_.withIndex()) {
                // The separator is appended before the limit check so "..." lands on its own line.
                if (strBuilder.isNotEmpty()){
                    strBuilder.append("\n")
                }
                // With five events, indices 0 to 2 are appended, then at index 3 a newline and
                // "..." are added and the loop stops, giving four lines.
                if (idx == displayLimit) {
                    strBuilder.append("...")
                    break
                }
                val start = getStringDateClient(event.eventStartDate, "HH:mm")
                val end = getStringDateClient(event.eventEndDate, "HH:mm")
                strBuilder.append("${event.title} : $start - $end")
            }
        }
        return strBuilder.toString()
    }

}
