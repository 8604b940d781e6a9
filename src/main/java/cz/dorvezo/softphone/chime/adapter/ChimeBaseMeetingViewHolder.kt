package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * Keeps the binding so adapters can cast it to the row's binding type.
 */
open class ChimeBaseMeetingViewHolder(val viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root)

/** The row shown while the next page loads. */
class ProgressViewHolder(binding: ViewBinding) : ChimeBaseMeetingViewHolder(binding)
