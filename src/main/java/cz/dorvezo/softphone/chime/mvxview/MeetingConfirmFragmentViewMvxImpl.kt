package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentMeetingConfirmBinding
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.widget.ChimeEditText

class MeetingConfirmFragmentViewMvxImpl(inflater: LayoutInflater, container: ViewGroup?) : BaseObservableViewMvx<MeetingConfirmFragmentViewMvx.Listener>(), MeetingConfirmFragmentViewMvx, ChimeEditText.Listener {

    private val viewBinding = FragmentMeetingConfirmBinding.inflate(inflater, container, false)

    init {
        rootView = viewBinding.root
        // Both fields report to onChange, so editing only the description still re-validates the
        // title.
        viewBinding.eventTitleEdit.setListener(this)
        viewBinding.eventDescriptionEdit.setListener(this)

        viewBinding.meetingScheduleTitle.text = AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_screen_title,2)

        viewBinding.cancelButton.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }

        viewBinding.nextButton.setOnClickListener {
            listeners.forEach { it.onNextClicked() }
        }
        // Next starts disabled. Only onChange re-enables it, so it stays off until a field
        // listener reports a change.
        enableNextButton(false)
    }

    override fun getSelectedData(): ChimeScheduleMeetingData {
        // The returned data carries only title and description. Every other field keeps its
        // constructor default, including room.
        val eventTitle = viewBinding.eventTitleEdit.getText()
        val userDescription = viewBinding.eventDescriptionEdit.getText()
        return ChimeScheduleMeetingData(eventTitle = eventTitle, userDescription = userDescription)
    }

    /**
     * Shows [data] to the view. When [ChimeScheduleMeetingData.eventTitle] is empty then default auto
     * generated event title is shown in the event title field. Else [ChimeScheduleMeetingData.eventTitle]
     * is shown in the event title field.
     */
    override fun showSelectedData(data: ChimeScheduleMeetingData) {

        // room must be set before this call; a null room throws NullPointerException here.
        val name = data.room!!.name
        // If the name is empty, the id stands in. For example, id 42 with an empty name shows "42"
        // as the room name and inside the generated title.
        val meetingName = if (name.isEmpty()) data.room!!.id.toString() else name
        // A title already entered wins over the generated one, so reopening the screen keeps the
        // user's edit.
        val eventTitle = if (data.eventTitle.isNotEmpty()) {
            data.eventTitle
        } else {
            AndroidUtil.getResources().getString(R.string.chime_meeting_event_title_format, meetingName)
        }
        viewBinding.meetingRoomName.text = meetingName
        viewBinding.eventTitleEdit.setText(eventTitle)
        viewBinding.eventDescriptionEdit.setText(data.userDescription)
    }

    override fun onChange(editText: ChimeEditText, text: String) {
        // Validate the fields
        validateFields()
    }

    /**
     * Enables or disables the "Next" button.
     *
     * This function sets the `isEnabled` property of the `nextButton` in the `viewBinding`
     * to the specified [enable] value and adjusts its alpha to indicate the state.
     *
     * @param enable `true` to enable the "Next" button and set its alpha to fully opaque (1.0f),
     *               `false` to disable the button and set its alpha to a more transparent value (0.3f).
     */
    private fun enableNextButton(enable: Boolean) {
        viewBinding.nextButton.isEnabled = enable
        // Disabled is shown by dimming as well as by isEnabled.
        viewBinding.nextButton.alpha = if (enable) 1.0f else 0.3f
    }

    /**
     * Validates the fields in the view and updates the enabled state of the "Next" button.
     *
     * This function retrieves the text of the `eventTitle` in the `viewBinding`.
     * It then calls `enableNextButton` with a boolean indicating whether the `eventTitle`
     * is not empty. This effectively ensures that the "Next" button is enabled only if
     * there is text in the `eventTitle` field.
     */
    private fun validateFields() {
        val eventTitle = viewBinding.eventTitleEdit.getText()
        // Enable or disable the next button based on the conditions
        val isValid = eventTitle.isNotEmpty()
        enableNextButton(isValid)
    }

}
