/*
 * Shows the waiting screen for a meeting that cannot start until a moderator is present, and keeps
 * asking the parent MeetingActionInterface to join meanwhile. onCreateView builds the view with
 * the mute choice taken from the arguments and registers this fragment as its listener.
 * onViewCreated then schedules a join attempt through waitAndJoinAgain, which spaces attempts at
 * least ten seconds apart. A change from no network to a network asks for a join at once, and
 * cancel clicks go straight to the parent.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ModeratorPresenceRequiredFragmentMvx
import cz.dorvezo.softphone.chime.mvxview.ModeratorPresenceRequiredFragmentMvxImpl
import cz.dorvezo.softphone.chime.utils.hideSoftKeyboard
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class ModeratorPresenceRequiredFragment : HomeFragment(), ModeratorPresenceRequiredFragmentMvx.Listener,
    Listeners.OnNetworkChangeDetected, WithParentInterfaceMixin<MeetingActionInterface> {
    /**
     * Tells the mixin which parent type parentInterface resolves to; it may be null, so every call
     * on it uses a safe call.
     */
    override val parentType: KClass<MeetingActionInterface> = MeetingActionInterface::class

    private lateinit var moderatorPresenceRequiredFragmentMvx: ModeratorPresenceRequiredFragmentMvx

    /**
     * Read from the arguments on each access; requireArguments throws when no arguments were set.
     */
    private val meetingId: Long get() = requireArguments().getLong(EXTRA_MEETING_ID)
    /**
     * Zero means no attempt yet, so the first span is huge, falls outside the throttle range and
     * gets a 1 ms delay.
     */
    private var lastRequestCheckTime: Long = 0
    private lateinit var lastNetwork: Network

    companion object {
        const val EXTRA_JOIN_AS_MUTED = "extra_join_as_muted"
        const val EXTRA_MEETING_ID = "extra_meeting_id"
        /**
         * Milliseconds.
         */
        const val REQUEST_THRESH_HOLD = 1000 * 10 // 10 seconds
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Missing arguments or a missing key both mean joining unmuted.
        val joinAsMuted = arguments?.getBoolean(EXTRA_JOIN_AS_MUTED) ?: false
        moderatorPresenceRequiredFragmentMvx = ModeratorPresenceRequiredFragmentMvxImpl(inflater, container, joinAsMuted)
        moderatorPresenceRequiredFragmentMvx.registerListener(this)
        return moderatorPresenceRequiredFragmentMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideSoftKeyboard(activity)
        waitAndJoinAgain()
    }

    override fun onNetworkChangeDetected(network: Network) {
        // Only the move from no network to some network triggers a join; other changes just update
        // lastNetwork.
        if (lastNetwork == Network.None && network != Network.None) parentInterface?.onJoinMeeting(meetingId)
        lastNetwork = network
    }

    fun waitAndJoinAgain() {
        // Example: an attempt 3000 ms ago gives a span of 3000, inside 1..9999, so the delay is
        // 7000 ms; a span of 10000 or more, or 0 or less, gives 1 ms.
        val requestTimeSpan = System.currentTimeMillis() - lastRequestCheckTime
        AndroidUtil.handler.postDelayed({
            // Stamped when the attempt runs, so the next span is measured from the real attempt.
            lastRequestCheckTime = System.currentTimeMillis()
            // The posted block can run after the fragment has left its activity or is being
            // removed, so it joins only while still attached.
            if (activity != null && !isRemoving && !isDetached) parentInterface?.onJoinMeeting(meetingId)
        }, if ((1..<REQUEST_THRESH_HOLD).contains(requestTimeSpan)) REQUEST_THRESH_HOLD - requestTimeSpan else 1)
    }

    override fun onCancelClicked() {
        parentInterface?.onCancelClicked()
    }

    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    /**
     * Relies on onCreateView having set the view.
     */
    fun shouldJoinAsMuted(): Boolean {
        return moderatorPresenceRequiredFragmentMvx.shouldJoinAsMuted()
    }

}
