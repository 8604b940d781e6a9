/*
 * Builds the meeting-scheduling form and keeps its fields in step: a room, a start date-time, a
 * duration in minutes and an end time derived from the start and the duration. Input arrives
 * through ChimeEditText callbacks and the duration list, and each change recomputes the end time,
 * syncs the highlighted duration and re-runs validation. Dates are held only as text in the views,
 * in one shared pattern, so getSelectedData and showSelectedData convert between that text and
 * Date values. Cancel and Next taps are forwarded to every registered listener, and Next stays
 * disabled until a room is chosen and the end falls after the start.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentMeetingScheduleBinding
import cz.dorvezo.softphone.chime.adapter.MeetingDurationsAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.fragment.DateTimePicker
import cz.dorvezo.softphone.chime.utils.getParsedDateClient
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import java.util.Date

internal class MeetingScheduleFragmentViewMvxImpl(
    inflater: LayoutInflater, container: ViewGroup?
) : BaseObservableViewMvx<MeetingScheduleFragmentViewMvx.Listener>(), MeetingScheduleFragmentViewMvx, ChimeEditText.Listener {

    private var dateTimePicker: DateTimePicker

    private val viewBinding: FragmentMeetingScheduleBinding = FragmentMeetingScheduleBinding.inflate(inflater, container, false)

    /**
     * Set only through setRoomSelected; validation and getSelectedData treat null as an incomplete
     * form.
     */
    private var selectedRoom: ChimeMeetingRoom? = null

    init {
        rootView = viewBinding.root

        dateTimePicker = DateTimePicker(rootView.context)

        viewBinding.eventSetupDurations.layoutManager =
            LinearLayoutManager(rootView.context, LinearLayoutManager.HORIZONTAL, false)
        viewBinding.eventSetupDurations.adapter =
            MeetingDurationsAdapter(
                rootView.context,
                { onDurationSelected(it) }
            )
        // With no item animator, selection changes in the duration list are redrawn without the
        // change animation.
        viewBinding.eventSetupDurations.itemAnimator = null

        // One listener serves all three fields; onTextClicked and onChange tell them apart by
        // comparing view instances.
        viewBinding.meetingRoomSelectView.setListener(this)
        viewBinding.eventStartDateView.setListener(this)
        viewBinding.eventDurationSetupEdit.setListener(this)

        with(viewBinding.eventDurationSetupEdit) {
            setInputType(InputType.TYPE_CLASS_NUMBER)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setMaxLength(3)
            // Default duration; no end time can be derived from it until a start date exists.
            setText("30")
        }

        viewBinding.meetingScheduleTitle.text =
            AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_screen_title, 1)

        viewBinding.cancelButton.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }

        viewBinding.nextButton.setOnClickListener {
            listeners.forEach { it.onNextClicked() }
        }

        // The start field is empty at construction, so the duration section starts hidden and Next
        // starts disabled.
        updateDurationSetUpVisibility()
        enableNextButton(false)
    }

    /**
     * The end time is read back from its label and parsed with the same pattern, so it keeps only
     * minute precision.
     */
    override fun getSelectedData(): ChimeScheduleMeetingData? {
        val startDate = viewBinding.eventStartDateView.getText()
        val endDate = viewBinding.eventDurationEndTimeValue.text.toString()
        val room = selectedRoom

        if (startDate.isEmpty() || endDate.isEmpty() || room == null)
            return null

        return ChimeScheduleMeetingData(
            room = room,
            eventStartDate = getParsedDateClient(startDate, DATE_TIME_PATTERN),
            eventEndDate = getParsedDateClient(endDate, DATE_TIME_PATTERN)
        )
    }

    /**
     * Fields are filled only when both dates exist; a room alone still updates the room field.
     */
    override fun showSelectedData(data: ChimeScheduleMeetingData) {
        data.room?.let {
            setRoomSelected(it)
        }
        val startDate = data.eventStartDate
        val endDate = data.eventEndDate

        if (startDate != null && endDate != null) {
            viewBinding.eventStartDateView.setText(getStringDateClient(startDate, DATE_TIME_PATTERN))
            viewBinding.eventDurationEndTimeValue.text = getStringDateClient(endDate, DATE_TIME_PATTERN)

            // Whole minutes from the millisecond difference, truncated; for example 10:00 to 11:30
            // is 5,400,000 ms / 60000 = 90.
            val durationMinutes = ((endDate.time - startDate.time) / 60000).toInt()
            viewBinding.eventDurationSetupEdit.setText(durationMinutes.toString())
        }
    }

    override fun setRoomSelected(room: ChimeMeetingRoom) {
        selectedRoom = room
        // A room with an empty name is shown by its id instead.
        val name = if (room.name.isEmpty())
            room.id.toString()
        else
            room.name
        viewBinding.meetingRoomSelectView.setText(name)
    }

    override fun onTextClicked(editText: ChimeEditText) {
        when (editText) {
            viewBinding.meetingRoomSelectView -> {
                listeners.forEach { it.onSelectRoomsClicked() }
            }
            // The picked date-time is written back as formatted text, so it reaches the rest of
            // the form through onChange like typed input.
            viewBinding.eventStartDateView -> {
                dateTimePicker.showPickDateAndTime { viewBinding.eventStartDateView.setText(getStringDateClient(it, DATE_TIME_PATTERN)) }
            }
        }
    }

    /**
     * A new start recomputes the end from the current duration and reveals the duration section; a
     * new duration recomputes the end and moves the highlight. Validation runs for every field,
     * including the room field.
     */
    override fun onChange(editText: ChimeEditText, text: String) {
        when (editText) {
            viewBinding.eventStartDateView -> {
                updateEndDate(viewBinding.eventDurationSetupEdit.getText())
                updateDurationSetUpVisibility()
            }
            viewBinding.eventDurationSetupEdit -> {
                updateEndDate(text)
                updateSelectedDuration(text.toIntOrNull())
            }
        }
        validateFields()
    }

    private fun onDurationSelected(durationInMinutes: Int) {
        viewBinding.eventDurationSetupEdit.setText(durationInMinutes.toString())
    }

    private fun enableNextButton(enable: Boolean) {
        viewBinding.nextButton.isEnabled = enable
        // A disabled button is shown dimmed to 30% opacity.
        viewBinding.nextButton.alpha = if (enable) 1f else 0.3f
    }

    private fun validateFields() {
        val startDate = viewBinding.eventStartDateView.getText()
        val endDate = viewBinding.eventDurationEndTimeValue.text.toString()
        val room = selectedRoom

        // Any missing piece disables Next; otherwise Next is enabled only when the parsed end is
        // strictly later than the parsed start.
        if (room == null || startDate.isEmpty() || endDate.isEmpty()) {
            enableNextButton(false)
        } else {
            enableNextButton(
                getParsedDateClient(endDate, DATE_TIME_PATTERN) >
                        getParsedDateClient(startDate, DATE_TIME_PATTERN)
            )
        }
    }

    /**
     * Non-numeric, zero or negative durations, or a missing start, clear the end label, which in
     * turn fails validation and getSelectedData. The three-digit limit on the field caps typed
     * durations at 999 minutes.
     */
    private fun updateEndDate(duration: String) {
        val durationValue = duration.toLongOrNull()
        val startDate = viewBinding.eventStartDateView.getText()

        if (durationValue != null && durationValue > 0 && startDate.isNotEmpty()) {
            val endDate = getEndDateString(startDate, durationValue)
            viewBinding.eventDurationEndTimeValue.text = endDate
        } else {
            viewBinding.eventDurationEndTimeValue.text = ""
        }
    }

    private fun updateDurationSetUpVisibility() {
        viewBinding.eventDurationLayout.visibility =
            if (viewBinding.eventStartDateView.getText().isEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateSelectedDuration(durationValue: Int?) {
        // Non-numeric text leaves the highlighted duration unchanged.
        durationValue ?: return
        val adapter = viewBinding.eventSetupDurations.adapter as MeetingDurationsAdapter
        adapter.updateSelectedDuration(durationValue)
    }

    /**
     * Adds whole minutes in milliseconds; for example 09:45 plus 90 minutes is 09:45 plus
     * 5,400,000 ms, giving 11:15, and a sum past midnight moves the date forward.
     */
    private fun getEndDateString(startDateString: String, durationValue: Long): String {
        val startDate = getParsedDateClient(startDateString, DATE_TIME_PATTERN)
        val endDate = Date(startDate.time + durationValue * 60000)
        return getStringDateClient(endDate, DATE_TIME_PATTERN)
    }

    companion object {
        /**
         * Used for both formatting and parsing, so every date shown in the form must round-trip
         * through this pattern.
         */
        private const val DATE_TIME_PATTERN = "MMMM dd, yyyy / HH:mm"
    }
}
