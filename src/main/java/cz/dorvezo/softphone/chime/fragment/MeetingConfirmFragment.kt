/*
 * Shows a meeting schedule for confirmation and passes the user's choice to the parent. The
 * schedule comes in the arguments under "meeting_schedule_data" and is pushed into the view, and
 * every action reads the view's current selection back. Next goes to onScheduleMeetingConfirmed.
 * Cancel and the system Back button both go through goBack to onConfirmMeetingCancel.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import cz.dorvezo.app.Fragment
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.mvxview.MeetingConfirmFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingConfirmFragmentViewMvxImpl
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class MeetingConfirmFragment : Fragment(), MeetingConfirmFragmentViewMvx.Listener, WithParentInterfaceMixin<MeetingConfirmFragment.MeetingConfirmInterface> {

    private lateinit var viewMvx: MeetingConfirmFragmentViewMvx
    override val parentType: KClass<MeetingConfirmInterface> = MeetingConfirmInterface::class

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewMvx = MeetingConfirmFragmentViewMvxImpl(inflater, container)
        viewMvx.registerListener(this)

        arguments?.getParcelable<ChimeScheduleMeetingData>("meeting_schedule_data")?.let {
            viewMvx.showSelectedData(it)
        }

        // The callback is enabled and bound to the view lifecycle, so Back is caught only while
        // the view exists. It never pops the fragment by itself, because the parent decides what
        // happens next.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBack()
            }
        })

        return viewMvx.getRootView()
    }

    private fun goBack() {
        // Sends the selection currently in the view, not the original argument. If there is no
        // parent interface, nothing happens.
        parentInterface?.onConfirmMeetingCancel(viewMvx.getSelectedData())
    }

    override fun onCancelClicked() {
        goBack()
    }

    override fun onNextClicked() {
        parentInterface?.onScheduleMeetingConfirmed(viewMvx.getSelectedData())
    }

    interface MeetingConfirmInterface {
        fun onConfirmMeetingCancel(data: ChimeScheduleMeetingData)
        fun onScheduleMeetingConfirmed(data: ChimeScheduleMeetingData)
    }
}
