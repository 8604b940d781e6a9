package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingInfoBinding
import cz.dorvezo.softphone.chime.adapter.DialInNumbersAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PasswordRequiredType
import cz.dorvezo.softphone.chime.utils.ListItemDecoration
import cz.dorvezo.softphone.chime.utils.getLayoutManager

/**
 * meetingRoom may be null. Then only the callbacks and cancel are wired, and every field keeps its
 * layout state.
 */
class MeetingInfoFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    meetingRoom: ChimeMeetingRoom?,
) : BaseObservableViewMvx<MeetingInfoFragmentViewMvx.Listener>(), MeetingInfoFragmentViewMvx {
    private val chimeMeetingInfoBinding = ChimeMeetingInfoBinding.inflate(inflater, container, false)

    init {
        rootView = chimeMeetingInfoBinding.root
        // Both copyable fields share one handler that forwards the shown text to listeners.
        chimeMeetingInfoBinding.meetingIdView.setCallback(::onIconClicked)
        chimeMeetingInfoBinding.passwordView.setCallback(::onIconClicked)

        // Populate the fields if meeting room data is available
        meetingRoom?.let {
            if (it.name.isNotEmpty()) handleMeetingName(it.name)
            chimeMeetingInfoBinding.meetingIdView.setMainText(it.id.toString())
            chimeMeetingInfoBinding.passwordView.setMainText(it.password)
            // The PIN and phone password are written as text even when their rows are hidden. For
            // example, a PIN of 0 is set as "0" but the row is GONE.
            chimeMeetingInfoBinding.pstnPinView.setMainText(it.pstnPin.toString())
            chimeMeetingInfoBinding.pstnPasswordView.setMainText(it.pstnPassword.toString())
            // A PIN of zero or below hides the PIN row.
            updateViewVisibility(chimeMeetingInfoBinding.pstnPinView, it.pstnPin > 0)

            // Any type other than NotRequired shows both the app password and phone password rows.
            val isPasswordRequired = it.passwordRequired != PasswordRequiredType.NotRequired
            updateViewVisibility(chimeMeetingInfoBinding.pstnPasswordView, isPasswordRequired)
            updateViewVisibility(chimeMeetingInfoBinding.passwordView, isPasswordRequired)
            // Populate the phone numbers
            if (it.pstnPhoneNumbers.isNotEmpty()) {
                chimeMeetingInfoBinding.pstnNumbersView.layoutManager = getLayoutManager(context, 1)
                // Nested scrolling is off, so the list scrolls with its enclosing container
                // instead of on its own.
                chimeMeetingInfoBinding.pstnNumbersView.isNestedScrollingEnabled = false
                // init runs once, so the top-margin decoration is added once; adding it again
                // would stack the margins.
                chimeMeetingInfoBinding.pstnNumbersView.addItemDecoration(
                    ListItemDecoration(top = AndroidUtil.getDimension(R.dimen.chime_meeting_participant_item_top_margin)),
                )
                // Initialize and set the adapter for the dial-in phone numbers
                val adapter =
                    DialInNumbersAdapter(
                        context,
                        true,
                    )
                chimeMeetingInfoBinding.pstnNumbersView.adapter = adapter
                // The adapter is attached before the data is refreshed. toList passes the adapter
                // a List whatever the source collection type.
                adapter.refreshData(it.pstnPhoneNumbers.toList())
            } else {
                // With no numbers, the whole numbers section is hidden, not just the empty list.
                chimeMeetingInfoBinding.pstnNumbersLayout.visibility = View.GONE
            }
        }

        chimeMeetingInfoBinding.cancelView.setOnClickListener { onCancelClicked() }
    }

    /**
     * Updates the visibility of a specified view based on the provided condition.
     *
     * This function sets the visibility of the given [view] to either VISIBLE or GONE
     * depending on the value of [show]. If [show] is true, the view will be displayed;
     * if [show] is false, the view will be hidden.
     *
     * @param view The view whose visibility is to be updated.
     * @param show A boolean indicating whether the view should be shown (true) or hidden (false).
     */
    private fun updateViewVisibility(view: View, show: Boolean) {
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun handleMeetingName(meetingName: String) {
        // The name is optional and the view only gets displayed when the name is non-empty.
        // Otherwise, a "Meeting info" title is displayed instead.
        chimeMeetingInfoBinding.nameView.visibility = View.VISIBLE
        chimeMeetingInfoBinding.nameView.text = meetingName
    }

    internal fun onIconClicked(text: String) {
        listeners.forEach { it.onIconClicked(text) }
    }

    private fun onCancelClicked() {
        listeners.forEach { it.onCancelClicked() }
    }
}
