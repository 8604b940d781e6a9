/*
 * Shows details of the current meeting room and lets the user copy values from it. The view is
 * built with the room that MeetingController holds at creation time. Later room updates are only
 * stored in meetingRoom, and onIconClicked compares copied text against that field to choose a
 * toast. Cancel is forwarded to the parent's OnCancelListener.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.mvxview.MeetingInfoFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingInfoFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.utils.copyText
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class MeetingInfoFragment : HomeFragment(), MeetingInfoFragmentViewMvx.Listener, WithParentInterfaceMixin<OnCancelListener> {

    companion object {
        val LOG = Log(MeetingInfoFragment::class.java)
    }
    private lateinit var meetingInfoFragmentViewMvx: MeetingInfoFragmentViewMvx
    /**
     * Stays null until the observer first runs, and is used only to decide which toast follows a
     * copy.
     */
    private var meetingRoom: ChimeMeetingRoom? = null

    override val parentType: KClass<OnCancelListener> = OnCancelListener::class

    private val meetingController = MeetingController.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        meetingInfoFragmentViewMvx =
            MeetingInfoFragmentViewMvxImpl(inflater, container, meetingController.meetingRoom.value)
        meetingInfoFragmentViewMvx.registerListener(this)
        meetingController.meetingRoom.observe(viewLifecycleOwner) {
            meetingRoom = it
        }
        return meetingInfoFragmentViewMvx.getRootView()
    }

    override fun onIconClicked(text: String) {
        copyText(text)
        // The text is always copied first. A toast appears only if the text matches the room id or
        // the password, and the id is checked first. The id is compared through toString, so a
        // null room yields the string "null".
        if (meetingRoom?.id.toString() == text) {
            ToastUtil.longToast(R.string.chime_meeting_meeting_id_copied)
        } else if (meetingRoom?.password == text) {
            ToastUtil.shortToast(R.string.chime_meeting_password_copied)
        }
    }

    override fun onCancelClicked() {
        parentInterface?.onCancelClicked()
    }

    /**
     * Keeps the layout unchanged when the soft keyboard opens.
     */
    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
}
