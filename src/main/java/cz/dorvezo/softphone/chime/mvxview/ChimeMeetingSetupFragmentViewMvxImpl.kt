/*
 * Builds the room settings form from a ChimeMeetingRoom and passes every action to its listeners.
 * The widgets hold the name, password and password requirement, and the mediaRegion and validUntil
 * fields hold the region and end date. getFieldChanges compares all of these with meetingRoom only
 * when join or cancel is pressed, so just the differing fields are sent. onRoomUpdate swaps in a
 * newer room and redraws the parts the backend owns through showRoom, leaving unsaved edits in
 * place.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.ali.Json
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingSetupBinding
import cz.dorvezo.softphone.chime.adapter.AuthorizedParticipantAdapter
import cz.dorvezo.softphone.chime.adapter.RoomModeratorsAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.PasswordRequiredType
import cz.dorvezo.softphone.chime.utils.getLayoutManager
import cz.dorvezo.softphone.chime.utils.getStringDateClient
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import java.util.Date

/**
 * The room's settings form: name, password, region and end date are saved when the user leaves
 * or joins; moderators and the PSTN PIN change at once.
 */
class ChimeMeetingSetupFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    private var meetingRoom: ChimeMeetingRoom,
    regionName: String,
    cloudUserName: String?
) : BaseObservableViewMvx<ChimeMeetingSetupFragmentViewMvx.Listener>(), ChimeMeetingSetupFragmentViewMvx,
    ChimeEditText.Listener, RoomModeratorsAdapter.Listener {

    private val binding = ChimeMeetingSetupBinding.inflate(inflater, container, false)
    private val moderatorsAdapter: RoomModeratorsAdapter
    private val participantsAdapter: AuthorizedParticipantAdapter
    /**
     * Working copies set by the pickers; they start equal to the room so that an untouched form
     * reports no change.
     */
    private var mediaRegion = meetingRoom.mediaRegion
    private var validUntil = meetingRoom.validUntil

    init {
        rootView = binding.root
        moderatorsAdapter = RoomModeratorsAdapter(context, cloudUserName, this)
        participantsAdapter = AuthorizedParticipantAdapter(context)
        with(binding) {
            moderatorsView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
            moderatorsView.adapter = moderatorsAdapter
            authorizedParticipantsView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
            authorizedParticipantsView.adapter = participantsAdapter
            regionView.setText(regionName)
            regionView.setListener(this@ChimeMeetingSetupFragmentViewMvxImpl)
            validUntilView.setListener(this@ChimeMeetingSetupFragmentViewMvxImpl)
            meetingIdView.setCallback { text -> listeners.forEach { it.onCopyTextClicked(text) } }
            pstnPinView.setCallback { text -> listeners.forEach { it.onCopyTextClicked(text) } }
            addModeratorButton.setOnClickListener {
                // Blank input is ignored. The name is trimmed before it is sent, and the field is
                // cleared only after the listeners have been told.
                val cloudUsername = addModeratorEdit.getText().trim()
                if (cloudUsername.isNotEmpty()) {
                    listeners.forEach { it.onAddModerator(cloudUsername) }
                    addModeratorEdit.clear()
                }
            }
            // meetingRoom is read at click time, so after onRoomUpdate the newest room's id is
            // used.
            assignPstnPinButton.setOnClickListener { listeners.forEach { it.onAssignPstnPin(meetingRoom.id) } }
            deletePstnPinButton.setOnClickListener { listeners.forEach { it.onDeletePstnPin(meetingRoom.id) } }
            // Join and cancel compute the field changes at click time, against the room as last
            // updated.
            joinButton.setOnClickListener { listeners.forEach { it.onJoinClicked(meetingRoom.id, getFieldChanges()) } }
            deleteButton.setOnClickListener { listeners.forEach { it.onDeleteClicked(meetingRoom.id) } }
            cancelButton.setOnClickListener { listeners.forEach { it.onCancelClicked(getFieldChanges()) } }
            shareButton.setOnClickListener { listeners.forEach { it.onShareMeetingClicked() } }
            // Filled only here, since showRoom leaves these fields alone and a room update must
            // not wipe what the user typed.
            meetingNameEdit.setText(meetingRoom.name)
            passwordEdit.setText(meetingRoom.password)
            passwordRequiredView.isChecked = meetingRoom.passwordRequired == PasswordRequiredType.Required
            deleteButton.visibility = if (meetingRoom.personal) View.GONE else View.VISIBLE
        }
        showRoom()
    }

    /**
     * Both picker fields share this listener. The sender is matched by identity to choose the
     * picker, and any other field is ignored.
     */
    override fun onTextClicked(editText: ChimeEditText) {
        when (editText) {
            binding.regionView -> listeners.forEach { it.onRegionPickerClicked() }
            binding.validUntilView -> listeners.forEach { it.onDatePickerClicked() }
        }
    }

    override fun onRemoveModerator(userId: String) {
        listeners.forEach { it.onRemoveModerator(userId) }
    }

    /**
     * Keeps the id for saving and shows the name; nothing is sent until join or cancel.
     */
    override fun onRegionSelected(name: String, mediaRegionId: String) {
        mediaRegion = mediaRegionId
        binding.regionView.setText(name)
    }

    override fun onDateSelected(date: Date) {
        validUntil = date.time
        showValidUntil()
    }

    /**
     * The new room becomes the baseline for getFieldChanges, so typed values now equal to it stop
     * counting as changes; pending region and date choices are kept.
     */
    override fun onRoomUpdate(meetingRoom: ChimeMeetingRoom) {
        this.meetingRoom = meetingRoom
        showRoom()
    }

    /** The parts that the backend changes: id, moderators, PIN and participants. */
    private fun showRoom() {
        with(binding) {
            meetingIdView.setMainText(meetingRoom.id.toString())
            moderatorsAdapter.refreshData(meetingRoom.moderators)
            participantsAdapter.refreshData(meetingRoom.authorizedParticipants)
            // A PIN of zero or less counts as none: the text is blanked, the PIN view and delete
            // button are hidden and the assign button is shown. A PIN of 1234 is shown with its
            // delete button.
            val hasPin = meetingRoom.pstnPin > 0
            pstnPinView.setMainText(if (hasPin) meetingRoom.pstnPin.toString() else "")
            pstnPinView.visibility = if (hasPin) View.VISIBLE else View.GONE
            assignPstnPinButton.visibility = if (hasPin) View.GONE else View.VISIBLE
            deletePstnPinButton.visibility = if (hasPin) View.VISIBLE else View.GONE
        }
        // Drawn from the local validUntil, so a date picked but not yet saved survives a room
        // update.
        showValidUntil()
    }

    private fun showValidUntil() {
        // Zero or less means no end date and shows empty text; otherwise the epoch milliseconds
        // are formatted with DATE_PATTERN as month name, day and year.
        binding.validUntilView.setText(if (validUntil > 0) getStringDateClient(Date(validUntil), DATE_PATTERN) else "")
    }

    /**
     * One entry per edited field, keyed by its backend field name. Renaming the room while leaving
     * the rest untouched yields only a name entry. The name is trimmed before comparing, but the
     * password is compared exactly as typed.
     */
    private fun getFieldChanges(): List<FieldChange> {
        val changes = mutableListOf<FieldChange>()
        val name = binding.meetingNameEdit.getText().trim()
        if (name != meetingRoom.name) changes.add(FieldChange("name", Json(name)))
        val password = binding.passwordEdit.getText()
        if (password != meetingRoom.password) changes.add(FieldChange("password", Json(password)))
        val passwordRequired =
            if (binding.passwordRequiredView.isChecked) PasswordRequiredType.Required else PasswordRequiredType.NotRequired
        if (passwordRequired != meetingRoom.passwordRequired) {
            changes.add(FieldChange("passwordRequired", Json(passwordRequired.name)))
        }
        if (mediaRegion != meetingRoom.mediaRegion) changes.add(FieldChange("mediaRegion", Json(mediaRegion)))
        if (validUntil != meetingRoom.validUntil) changes.add(FieldChange("validUntil", Json(validUntil)))
        return changes
    }

    private companion object {
        const val DATE_PATTERN = "MMMM dd, yyyy"
    }
}
