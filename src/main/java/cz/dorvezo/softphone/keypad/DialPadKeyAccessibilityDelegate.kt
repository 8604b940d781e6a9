/*
 * Gives dial pad keys custom screen reader behaviour, with a subclass supplying each key's texts
 * through getKeyData. A view opts in through delegate(). The first time it takes accessibility
 * focus, the delegate sets the focus event's description, registers itself as the view's click,
 * long-click and hover listener, and relabels or removes the long-click action. Click and
 * long-click events then trigger spoken announcements. A hover exit still inside the key performs
 * a click. clearDelegate() undoes the setup.
 */
package cz.dorvezo.softphone.keypad

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnHoverListener
import android.view.View.OnLongClickListener
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

/**
 * Utility class for controlling accessibility support for keypad number keys.
 */
internal abstract class DialPadKeyAccessibilityDelegate : AccessibilityDelegateCompat(), OnHoverListener,
    OnClickListener, OnLongClickListener {

    /**
     * keyAnnouncement falls back to contentDescription, and a null longClick marks a key with no
     * long-press behaviour.
     */
    data class DialPadKeyData(
        val contentDescription: String,
        val keyAnnouncement: String = contentDescription,
        val longClick: LongClickData? = null,
    )

    /**
     * The announcement is spoken after a long click, while the description becomes the label of
     * the long-click accessibility action.
     */
    data class LongClickData(val announcement: String, val description: String)

    companion object {
        /**
         * No listeners are set here; they are installed only once the view first receives
         * accessibility focus.
         */
        fun delegate(view: View, delegate: DialPadKeyAccessibilityDelegate) {
            view.setOnTouchListener(null)
            ViewCompat.setAccessibilityDelegate(view, delegate)
        }

        /**
         * Restores long-clickable and drops every listener the delegate may have installed on
         * focus, so the view is left without click handlers.
         */
        fun clearDelegate(view: View) {
            ViewCompat.setAccessibilityDelegate(view, null)
            view.isLongClickable = true
            view.setOnClickListener(null)
            view.setOnLongClickListener(null)
            view.setOnHoverListener(null)
        }
    }

    /**
     * getKeyData is called for every event type, including ones this method ignores, so it must
     * not fail for any attached view.
     */
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        val key = getKeyData(host)

        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> sendAnnouncement(host, key.keyAnnouncement)
            // Keys without long-click data announce nothing on a long click.
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> key.longClick?.run {
                sendAnnouncement(host, announcement)
            }

            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                val longClickAction = key.longClick

                event.contentDescription = key.contentDescription

                // Listeners are installed lazily on focus, so a view that was never focused keeps
                // whatever listeners it had before.
                with(host) {
                    setOnClickListener(this@DialPadKeyAccessibilityDelegate)
                    setOnLongClickListener(this@DialPadKeyAccessibilityDelegate)
                    setOnHoverListener(this@DialPadKeyAccessibilityDelegate)
                }

                // When the key has no long-click data, the null label with a null command removes
                // the long-click action instead of relabelling it.
                ViewCompat.replaceAccessibilityAction(
                    host,
                    AccessibilityActionCompat.ACTION_LONG_CLICK,
                    longClickAction?.description,
                    null,
                )

                // Keeps the view's long-click capability in step with the action exposed above.
                host.isLongClickable = longClickAction != null
            }
        }
    }

    abstract fun getKeyData(view: View): DialPadKeyData

    /**
     * Performs click when the hover ends inside the element
     */
    override fun onHover(v: View?, event: MotionEvent?): Boolean {
        // Raw screen coordinates are compared with the global visible rect, for example a rect
        // spanning 100,200 to 180,280 clicks on an exit at 150,250 but not at 190,250.
        if (event != null) {
            if (event.action == MotionEvent.ACTION_HOVER_EXIT && v != null) {
                val activeView = Rect()
                v.getGlobalVisibleRect(activeView)
                if (activeView.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.performClick()
                }
            }
        }
        // Returns false so the hover event is never consumed here.
        return false
    }

    /**
     * Sends an accessibility announcement from the given view
     */
    private fun sendAnnouncement(view: View, announcement: String) {
        // The announcement goes through the parent, so the view must be attached when this runs.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.contentDescription = announcement
        view.parent.requestSendAccessibilityEvent(view, event)
    }
}
