/*
 * Lists a room's moderators, each with a name and a remove button whose tap reports the
 * moderator's id to the Listener. The remove button is hidden on the row whose cloudUsername
 * matches the one passed to the constructor.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.databinding.RoomModeratorItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingModerator

class RoomModeratorsAdapter(
    private val context: Context,
    private val cloudUsername: String?,
    private val listener: Listener
) : BaseModeratorAdapter<ChimeMeetingModerator>() {

    interface Listener {
        fun onRemoveModerator(userId: String)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int) =
        BaseModeratorViewHolder(
            RoomModeratorItemBinding.inflate(LayoutInflater.from(context), parent, false)
        )

    override fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int) {
        val item = items[position]

        holder.viewBinding.let {
            // The cast holds for holders built by createItemViewHolder; any other binding type
            // would throw ClassCastException.
            it as RoomModeratorItemBinding

            it.nameView.text = item.displayName
            it.removeModerator.setOnClickListener {
                listener.onRemoveModerator(item.id)
            }

            // Kotlin == treats two nulls as equal, so a null cloudUsername also hides the button
            // on rows whose own cloudUsername is null.
            it.removeModerator.visibility =
                if (item.cloudUsername == cloudUsername) View.GONE
                else View.VISIBLE
        }
    }
}
