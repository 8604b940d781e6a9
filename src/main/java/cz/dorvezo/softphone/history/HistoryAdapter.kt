/*
 * Shows the call log held by the model as recycled list rows, one per CallLogInfo, each row's
 * views kept in a Holder stored in the view's tag. Listeners are attached once when a row is
 * inflated and read the Holder's position at the moment of the gesture, since getView rewrites
 * that position on every bind. Edit mode and selectedEvents are the shared state: setEditMode
 * clears the selection, toggle flips one row and reports whether any remain selected, and getView
 * draws the checkboxes from both.
 */
package cz.dorvezo.softphone.history

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.softphone.app.EditModeFragment
import cz.dorvezo.softphone.history.data.CallLogInfo
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.util.DateTimeFormatter
import cz.dorvezo.util.GestureDetector

/**
 * The rows of a call log: who, when, which way and how many calls. A tap calls back, the info button
 * opens the calls of the row; a long press selects the row for deletion where the log allows it.
 *
 * @param hideDetails whether the rows have no calls to show in detail
 * @param selectable whether rows may be selected for deletion
 */
class HistoryAdapter(
    private val context: Context,
    private val inflater: LayoutInflater,
    private val model: CallLogModel,
    private val listener: Listener,
    private val hideDetails: Boolean,
    private val selectable: Boolean
) : BaseAdapter(), EditModeFragment.EditModeAdapter {

    /**
     * The callbacks the rows report to: a call to start, with the row position and the dial action
     * matching the gesture; whether any row is now selected; and a tap on a row's info button.
     */
    interface Listener {
        fun onInitiateCall(position: Int, das: DialActionSet)

        fun onCheckedChanged(checked: Boolean)

        fun onInfoClicked(position: Int)
    }

    /** the positions of the rows selected in the edit mode */
    val selectedEvents = mutableSetOf<Int>()

    /**
     * Off at first; turned on by a long press on a selectable adapter, or from outside through
     * setEditMode.
     */
    private var editMode = false

    override fun isEditMode() = editMode

    override fun setEditMode(editMode: Boolean) {
        // An unchanged mode returns early, so the selection is kept; an actual change clears it,
        // redraws the rows and reports that nothing is checked.
        if (this.editMode == editMode) return
        this.editMode = editMode
        selectedEvents.clear()
        notifyDataSetChanged()
        listener.onCheckedChanged(false)
    }

    override fun getCount() = model.count

    override fun getItem(position: Int): CallLogInfo = model.getItem(position)

    /**
     * Ids are plain positions, so a row's id follows its place in the model rather than its call.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: newView(parent)
        val holder = view.tag as Holder
        // The listeners attached in newView read this field at click time, so a reused view acts
        // on the row it now shows, not the row it was inflated for.
        holder.position = position
        val info = getItem(position)

        // A row standing for 3 calls is formatted through history_group_name with the name and 3;
        // a single call shows the bare name.
        holder.name.text = if (info.items > 1) context.getString(R.string.history_group_name, info.name, info.items) else info.name
        // The contact label is used unless it is null or empty, else the transport URI; the
        // connect and forward results follow when not null, one per line.
        holder.details.text = listOfNotNull(info.contactLabel?.takeIf { it.isNotEmpty() } ?: info.transportUri,
            info.connectResult, info.forwardResult).joinToString("\n")
        val date = info.date.toDate()
        // Calls from today show only the time; older ones show a shortened date.
        holder.date.text = if (DateTimeFormatter.isToday(date))
            DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_TIME)
        else DateTimeFormatter.getShortenedFormattedDate(context, date)
        holder.direction.setImageResource(directionIcon(info))
        holder.direction.contentDescription = context.getString(directionLabel(info))
        holder.recording.visibility = if (info.hasRecording) View.VISIBLE else View.GONE
        // The info button hides when the log has no details or while rows are being selected; the
        // checkbox shows only in edit mode.
        holder.info.visibility = if (hideDetails || editMode) View.GONE else View.VISIBLE
        holder.check.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.check.isChecked = position in selectedEvents
        return view
    }

    private fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.history_item, parent, false)
        val holder = Holder(view)
        view.tag = holder
        holder.info.setOnClickListener { listener.onInfoClicked(holder.position) }
        GestureDetector("History item", object : GestureDetector.GestureListener {
            override fun onClick(v: View) {
                // In edit mode a single or double tap selects or unselects the row instead of
                // calling; outside it the two taps start calls with different dial action sets.
                if (editMode) toggle(holder.position) else listener.onInitiateCall(holder.position, DialActionSet.dialActionSetForSingleTap())
            }

            override fun onDoubleClick(v: View) {
                if (editMode) toggle(holder.position) else listener.onInitiateCall(holder.position, DialActionSet.dialActionSetForDoubleTap())
            }

            // Outside edit mode a long press on a selectable adapter starts edit mode with this
            // row selected; on an adapter that isn't selectable it starts a long-press call; in
            // edit mode it does nothing. The press is always consumed.
            override fun onLongClick(v: View): Boolean {
                if (selectable && !editMode) {
                    // Sets the field directly, so setEditMode's clearing and its
                    // onCheckedChanged(false) do not run; toggle then redraws the rows and reports
                    // the new selection.
                    editMode = true
                    toggle(holder.position)
                } else if (!editMode) {
                    listener.onInitiateCall(holder.position, DialActionSet.dialActionSetForLongPress())
                }
                return true
            }
        }).setToView(view)
        return view
    }

    private fun toggle(position: Int) {
        // remove returns false when the position was not selected, and only then is it added, so
        // each call flips the row's state.
        if (!selectedEvents.remove(position)) selectedEvents.add(position)
        notifyDataSetChanged()
        listener.onCheckedChanged(selectedEvents.isNotEmpty())
    }

    /**
     * The result is a set of bits: the call counts as missed when the missed bit is set, whatever
     * other bits are set.
     */
    private fun isMissed(info: CallLogInfo) = info.result and CallEvent.RESULT_MISSED != 0

    /**
     * Missed wins over direction; any direction other than outgoing is shown as incoming.
     */
    private fun directionIcon(info: CallLogInfo) = when {
        isMissed(info) -> R.drawable.ic_history_missed
        info.direction == Event.DIRECTION_OUTGOING -> R.drawable.ic_history_outgoing
        else -> R.drawable.ic_history_incoming
    }

    private fun directionLabel(info: CallLogInfo) = when {
        isMissed(info) -> R.string.missed_call
        info.direction == Event.DIRECTION_OUTGOING -> R.string.outgoing_call
        else -> R.string.incoming_call
    }

    private class Holder(view: View) {
        var position = 0
        val name: TextView = view.findViewById(R.id.history_item_name)
        val details: TextView = view.findViewById(R.id.history_item_details)
        val date: TextView = view.findViewById(R.id.history_item_date)
        val direction: ImageView = view.findViewById(R.id.history_item_direction)
        val recording: ImageView = view.findViewById(R.id.history_item_recording)
        val info: ImageView = view.findViewById(R.id.history_item_info)
        val check: CheckBox = view.findViewById(R.id.history_item_check)
    }
}
