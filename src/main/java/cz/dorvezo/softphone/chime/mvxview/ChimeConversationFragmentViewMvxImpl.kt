/*
 * Chat view shown in a bottom sheet: a vertical message list, a compose box with a length warning,
 * and send and cancel buttons. User actions go out to listeners as onMessageInput,
 * onSendMessageClicked, onBottomSheetCollapsed and onLoadPreviousPage; the controller answers
 * through updateDataChanged, enableSendMessageView and showMessageLengthWarning. A global layout
 * listener resizes the view when the soft keyboard appears or goes away. updateSize must be called
 * once the view sits inside a CoordinatorLayout so the bottom sheet behavior gets the same height.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeConversationBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeConversationAdapter
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.utils.ListItemDecoration
import cz.dorvezo.softphone.chime.utils.RecyclerViewScrollListener
import cz.dorvezo.softphone.chime.utils.getLayoutManager

class ChimeConversationFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    getAttendeeName: (String) -> String?,
    nextPageAvailable: Boolean,
) : BaseObservableViewMvx<ChimeConversationFragmentViewMvx.Listener>(), ChimeConversationFragmentViewMvx, ChimeBaseAdapter.Listener {

    private val chimeConversationBinding = ChimeConversationBinding.inflate(inflater, container, false)
    private val threshHold = AndroidUtil.getDimension(R.dimen.chime_meeting_keyboard_visible_thresh_hold)
    /**
     * Last keypad height that was applied, so repeated layout passes with the same keyboard state
     * do nothing.
     */
    private var oldDifference = -1
    /**
     * Stays null until updateSize runs; before then resizing sets only the root view height.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var isNextPageAvailable: Boolean
    private val scrollListener: RecyclerViewScrollListener
    private val conversationAdapter: ChimeConversationAdapter

    init {
        isNextPageAvailable = nextPageAvailable
        rootView = chimeConversationBinding.root
        chimeConversationBinding.root.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = chimeConversationBinding.root.rootView.height
            // Height hidden from the window, taken as the keyboard: a 2000 px root and a 1200 px
            // visible frame give 800.
            val keypadHeight = screenHeight - r.height()
            if (keypadHeight == oldDifference) {
                return@addOnGlobalLayoutListener
            }
            // Above the threshold the sheet is fitted to the visible area; otherwise it goes back
            // to the default three-quarter-screen height.
            if (keypadHeight > threshHold) {
                updateViewSize(bottomSheetBehavior, r.height())
            } else {
                updateViewSize(bottomSheetBehavior)
            }

            oldDifference = keypadHeight
        }

        scrollListener = RecyclerViewScrollListener {
            loadPreviousPage()
        }

        conversationAdapter = ChimeConversationAdapter(context, getAttendeeName, this)
        chimeConversationBinding.conversationListView.addOnScrollListener(scrollListener)
        chimeConversationBinding.conversationListView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
        chimeConversationBinding.conversationListView.setNestedScrollingEnabled(false)
        chimeConversationBinding.conversationListView.addItemDecoration(ListItemDecoration(0, AndroidUtil.getDimension(R.dimen.chime_meeting_chat_message_item_top_margin),0, 0))
        chimeConversationBinding.conversationListView.adapter = conversationAdapter

       chimeConversationBinding.cancelView.setOnClickListener {
           listeners.forEach{it.onBottomSheetCollapsed()}
       }

       chimeConversationBinding.sendMessageView.setOnClickListener {
           onSendMessageClicked()
       }

       chimeConversationBinding.composeMessageView.addTextChangedListener(
           object : TextWatcher{
               override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

               override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listeners.forEach{it.onMessageInput(s.toString())}
               }

               override fun afterTextChanged(s: Editable?) {}
           })

        // Send starts disabled; the controller turns it on through enableSendMessageView.
        enableSendMessageView(false)
    }

    override fun updateSize() {
        // Reads the behavior from the parent's layout params, so the parent must be a direct child
        // of a CoordinatorLayout or the cast throws.
        val coordinatorLayoutParams = (rootView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        bottomSheetBehavior = coordinatorLayoutParams.behavior as BottomSheetBehavior<View>?
        updateViewSize(bottomSheetBehavior)
        bottomSheetBehavior?.isDraggable = false
    }

    override fun updateDataChanged(messages: List<ChimeChatMessage>, nextPageAvailable: Boolean, newAddedItemSize: Int) {
        isNextPageAvailable = nextPageAvailable
        conversationAdapter.refreshData(messages)
        scrollListToPosition(newAddedItemSize)
        scrollListener.loadingComplete()
    }

    override fun isNextPageAvailable() = isNextPageAvailable

    override fun enableSendMessageView(enable: Boolean) {
        chimeConversationBinding.sendMessageView.apply {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
    }

    override fun showMessageLengthWarning(overlong: Int) {
        // Zero or a negative count clears the warning text.
        if (overlong > 0) {
            chimeConversationBinding.composeMessageWarningView.text = AndroidUtil.getResources().getString(R.string.chime_chat_message_length_warning, overlong)
        } else {
            chimeConversationBinding.composeMessageWarningView.text = ""
        }
    }

    /**
     * A sheetHeight of zero or less means the default, three quarters of
     * AndroidUtil.getScreenHeight, so 2000 gives 1500. The result becomes both the peek height and
     * the root view height.
     */
    private fun updateViewSize(bottomSheetBehavior: BottomSheetBehavior<View>?, sheetHeight: Int = 0) {
        var newHeight= sheetHeight
        if (newHeight <= 0) {
            newHeight = (AndroidUtil.getScreenHeight() * 3 / 4)
        }

        bottomSheetBehavior?.peekHeight = newHeight
        updateViewSize(newHeight)
    }

    private fun updateViewSize(height: Int) {
        rootView.layoutParams = rootView.layoutParams.apply {
            this.height = height
        }
    }

    private fun onSendMessageClicked(){
        val message = chimeConversationBinding.composeMessageView.text.toString()
        // Text is read before clearing; clearing fires onTextChanged, so listeners get
        // onMessageInput with an empty string before onSendMessageClicked.
        chimeConversationBinding.composeMessageView.text.clear()

        listeners.forEach{it.onSendMessageClicked(message)}
    }

    private fun loadPreviousPage(){
        listeners.forEach{it.onLoadPreviousPage()}
    }

    private fun scrollListToPosition(scrollTo: Int) {
        // Scrolls to the last visible item plus newAddedItemSize, using 0 when nothing is visible
        // (-1): last visible 4 with 20 added gives 24.
        val currentPosition = (chimeConversationBinding.conversationListView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        val newPos = if (currentPosition < 0) 0 else currentPosition
        val finalPos = newPos + scrollTo
        // Posted to the list's message queue so the scroll runs after the code that called
        // refreshData has returned.
        chimeConversationBinding.conversationListView.post {
            chimeConversationBinding.conversationListView.scrollToPosition(finalPos)
        }
    }
}
