/*
 * Shows one meeting's chat in a bottom sheet dialog, with the presenter handling data and the view
 * object handling widgets. onCreate reads the meeting id and builds the presenter over the
 * controller's chat storage. onCreateView then builds the view, starts loading and observes the
 * presenter's messages, so each emission sends the messages, page availability and newly added
 * count to the view. Typing, sending, paging and collapsing come back from the view as listener
 * callbacks. Destroying the view notifies the parent listener.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.ChatMessages
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class ChimeConversationFragment :
    BottomSheetDialogFragment(),
    ChimeConversationFragmentViewMvx.Listener,
    ChimeConversationFragmentPresenter.Listener,
    WithParentInterfaceMixin<OnDismissListener> {

    companion object {
        const val TAG = "ChimeConversationFragment"
        const val MEETING_ID = "meeting_id"
    }

    private lateinit var chimeConversationFragmentViewMvx: ChimeConversationFragmentViewMvx
    private lateinit var meetingController: MeetingController
    private lateinit var conversationPresenter: ChimeConversationFragmentPresenter
    /**
     * Stays 0 when there are no arguments or the key is missing, and that 0 is passed to every
     * load call.
     */
    private var meetingId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            meetingId = this.getLong(MEETING_ID, 0L)
        }
        // This changes the host activity's orientation, not only the dialog's.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
        meetingController = MeetingController.getInstance()
        // The presenter must exist here, because onCreateView reads its page availability before
        // any load runs.
        conversationPresenter =
            ChimeConversationFragmentPresenter(this, meetingController.chimeChatStorage)
        conversationPresenter.registerListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        chimeConversationFragmentViewMvx = ChimeConversationFragmentViewMvxImpl(
            inflater,
            container,
            meetingController::isSelf,
            conversationPresenter.isNextPageAvailable()
        )
        chimeConversationFragmentViewMvx.registerListener(this)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Loading starts before the observer is attached; an observer attached later still
        // receives the value that is already held.
        conversationPresenter.loadMessages(meetingId)
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume on a
        // new view.
        conversationPresenter.getChatMessages().observe(viewLifecycleOwner) {
            onLoadMessagesResponse(it)
        }
        // Runs each time the view is created, so unread state and chat notifications are cleared
        // whenever the chat is shown.
        conversationPresenter.clearUnreadMessages()
        Embryo.getService(ChimeNotificationService::class.java)
            .cancelAllChimeMessageNotifications()
        return chimeConversationFragmentViewMvx.getRootView()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        chimeConversationFragmentViewMvx.updateSize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Safe call: the dismiss callback is skipped when no parent of type OnDismissListener is
        // found.
        parentInterface?.onDismiss()
    }

    override fun onBottomSheetCollapsed() {
        dismiss()
    }

    override fun onLoadPreviousPage() {
        conversationPresenter.loadPreviousPage(meetingId)
    }

    override fun onMessageInput(input: String) {
        // A result of 0 means the length is accepted; any other value is passed to the view as the
        // warning.
        val stringTooLongError = conversationPresenter.checkInputOverlong(input)
        chimeConversationFragmentViewMvx.enableSendMessageView(
            input.isNotBlank() && stringTooLongError == 0
        )
        chimeConversationFragmentViewMvx.showMessageLengthWarning(stringTooLongError)
    }

    override fun onSendMessageClicked(message: String) {
        meetingController.sendChatMessage(message)
    }

    private fun updateDataChanged(
        chatMessages: List<ChimeChatMessage>,
        isNextPageAvailable: Boolean,
        newlyAddedMessagesCount: Int,
    ) {
        chimeConversationFragmentViewMvx.updateDataChanged(
            chatMessages, isNextPageAvailable, newlyAddedMessagesCount
        )
    }

    override fun onError(error: String) {
        if (error.isNotEmpty()) {
            ToastUtil.longToast(error)
        } else {
            ToastUtil.longToast(R.string.chime_meeting_cant_fetch_messages)
        }
    }

    internal fun onLoadMessagesResponse(chatMessages: ChatMessages) {
        val messages = chatMessages.states
        // Read again on every emission, because loading a previous page can change whether more
        // pages exist.
        var isNextPageAvailable = conversationPresenter.isNextPageAvailable()
        updateDataChanged(messages, isNextPageAvailable, conversationPresenter.getNewlyAddedMessagesCount())
    }

    override val parentType: KClass<OnDismissListener> = OnDismissListener::class
}
