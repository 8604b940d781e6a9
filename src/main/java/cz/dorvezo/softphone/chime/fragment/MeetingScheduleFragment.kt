/*
 * Hosts the meeting scheduling form and connects its view, its presenter and a room picker dialog
 * to the parent through MeetingScheduleInterface. onCreateView must run first, because it creates
 * the view and the presenter and registers this fragment as the listener of both. It also prefills
 * the form from the arguments and routes Back presses to cancel. The picker pages through rooms by
 * asking the presenter, which publishes them in roomsSelectionData, and a picked room is written
 * into the view. Next hands the view's collected data to the parent, and Cancel or Back tells the
 * parent to cancel.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.viewbinding.ViewBinding
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeSelectRoomItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingScheduleFragmentViewMvxImpl
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class MeetingScheduleFragment : Fragment(), MeetingScheduleFragmentViewMvx.Listener,
    MeetingScheduleFragmentPresenter.Listener, WithParentInterfaceMixin<MeetingScheduleFragment.MeetingScheduleInterface>,
    ListItemPickerDialog.DialogInterface<ChimeMeetingRoom> {

    interface MeetingScheduleInterface {
        fun onScheduleMeetingCancel()
        fun onScheduleMeetingCompleted(data: ChimeScheduleMeetingData)
    }

    /**
     * Names MeetingScheduleInterface as the parent type for WithParentInterfaceMixin, and every
     * parentInterface call below uses it.
     */
    override val parentType: KClass<MeetingScheduleInterface> = MeetingScheduleInterface::class

    /**
     * Assigned only in onCreateView, so a listener callback that arrives before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewMvx: MeetingScheduleFragmentViewMvx
    private lateinit var presenter: MeetingScheduleFragmentPresenter

    private lateinit var roomSelectionPicker: ListItemPickerDialog<ChimeMeetingRoom>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        viewMvx = MeetingScheduleFragmentViewMvxImpl(inflater, container)
        viewMvx.registerListener(this)

        presenter = MeetingScheduleFragmentPresenter()
        presenter.registerListener(this)

        // When there are no arguments or the "meeting_schedule_data" key is missing, nothing is
        // prefilled and the view keeps its initial state.
        val scheduleMeetingData = arguments?.getParcelable<ChimeScheduleMeetingData>("meeting_schedule_data")

        scheduleMeetingData?.let {
            viewMvx.showSelectedData(it)
        }

        roomSelectionPicker = ListItemPickerDialog()
        roomSelectionPicker.setTitle(AndroidUtil.getResources().getString(R.string.chime_meeting_schedule_event_select_room_hint))
        // The observer is bound to viewLifecycleOwner, so updates stop once the view is destroyed.
        // Each emission replaces the picker's list through refreshList.
        presenter.roomsSelectionData.observe(viewLifecycleOwner) { rooms ->
            roomSelectionPicker.refreshList(rooms)
        }

        // Handle the Back press
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBack()
            }
        }
        // Add the callback to the back press dispatcher
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onBackPressedCallback)

        return viewMvx.getRootView()
    }

    /**
     * The picker asks this before it requests another page, and the answer comes straight from the
     * presenter's flag.
     */
    override fun isNextPageAvailable(): Boolean {
        return presenter.isRoomsSelectionDataAvailable
    }

    override fun onRequestNextPage() {
        presenter.fetchRoomsSelectionData()
    }

    override fun getItemBinding(context: Context, parent: ViewGroup): ViewBinding {
        return ChimeSelectRoomItemBinding
            .inflate(LayoutInflater.from(context), parent, false)
    }

    /**
     * For id 42 with an empty name, the main text shows "42" and the secondary line is hidden.
     * With the name "Room A", the main text shows "Room A" and the secondary text shows "42".
     * Bindings of any other type are skipped by the safe cast.
     */
    override fun onBindItemHolder(
        itemHolder: ListItemPickerDialog.ListItemPickerHolder,
        item: ChimeMeetingRoom
    ) {
        (itemHolder.itemBinding as? ChimeSelectRoomItemBinding)?.let { binding ->
            if (item.name.isEmpty()) {
                binding.mainTextView.text = item.id.toString()
                binding.secondaryTextView.visibility = View.GONE
            } else {
                binding.mainTextView.text = item.name
                binding.secondaryTextView.text = item.id.toString()
                binding.secondaryTextView.visibility = View.VISIBLE
            }
        }
    }

    override fun onItemSelected(item: ChimeMeetingRoom) {
        viewMvx.setRoomSelected(item)
    }

    private fun goBack() {
        parentInterface?.onScheduleMeetingCancel()
    }

    override fun onCancelClicked() {
        goBack()
    }

    override fun onSelectRoomsClicked() {
        roomSelectionPicker.show(childFragmentManager, "ListItemPickerDialog")
    }

    override fun onNextClicked() {
        // When the view returns null, the parent is not notified and the form stays open.
        viewMvx.getSelectedData()?.let {
            parentInterface?.onScheduleMeetingCompleted(it)
        }
    }

    /**
     * Presenter errors are ignored and nothing is shown to the user.
     */
    override fun onError(message: String?) {
    }

}
