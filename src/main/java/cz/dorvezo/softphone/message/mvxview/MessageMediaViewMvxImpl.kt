/*
 * Shows a message's media attachments as a list of previews and passes clicks on them to the
 * registered listeners. The layout is inflated into the given container, and an adapter is
 * installed whose callbacks drop clicks while the view is disabled. The presenter pushes state
 * through showMediaItems, which replaces the adapter's data in reversed order. Each row shows
 * either a Glide-loaded thumbnail for images and videos or an upper-cased file extension for
 * documents, plus progress or error markers taken from the item's process state.
 */
package cz.dorvezo.softphone.message.mvxview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MessageMediaItemViewBinding
import cz.dorvezo.gui.softphone.databinding.MessageMediaPreviewViewBinding
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.softphone.util.MediaUtils
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.Units

class MessageMediaViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup
) : BaseObservableViewMvx<MessageMediaViewMvx.Listener>(),
    MessageMediaViewMvx {

    /**
     * Inflated with attachToRoot set to true, so the preview layout joins the container at once.
     */
    private val viewBinding: MessageMediaPreviewViewBinding =
        MessageMediaPreviewViewBinding.inflate(inflater, container, true)
    /**
     * Gates click forwarding; setDisabled changes it together with the dimmed alpha.
     */
    private var isDisabled: Boolean = false

    init {
        // Must be assigned before the adapter is built, because the adapter takes its context from
        // rootView.
        rootView = viewBinding.root

        viewBinding.messageAttachmentsList.adapter = MessageMediaAdapter(
            rootView.context,
            object : MessageMediaAdapter.Listener {
                override fun onItemClick(item: MessageMediaPresenter.MediaItemState) {
                    // While the view is disabled, clicks are dropped, not queued.
                    if (!isDisabled) {
                        listeners.forEach { it.onMediaItemClick(item) }
                    }
                }

                override fun onItemDeleteClick(item: MessageMediaPresenter.MediaItemState) {
                    if (!isDisabled) {
                        listeners.forEach { it.onMediaItemDeleteClick(item) }
                    }
                }
            }
        )
    }

    /**
     * The cast holds because init installs a MessageMediaAdapter and nothing in this class
     * replaces it.
     */
    override fun showMediaItems(items: List<MessageMediaPresenter.MediaItemState>) {
        (viewBinding.messageAttachmentsList.adapter as MessageMediaAdapter).refreshData(items)
    }

    override fun setDisabled(disabled: Boolean) {
        this.isDisabled = disabled
        rootView.alpha = if (disabled) 0.5f else 1.0f
    }

    class MessageMediaAdapter(
        private val context: Context,
        private val listener: Listener
    ) : RecyclerView.Adapter<MessageMediaViewHolder>() {

        /**
         * Holds the items in reverse of the order given to refreshData; click positions index into
         * this list.
         */
        private val items: MutableList<MessageMediaPresenter.MediaItemState> = arrayListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageMediaViewHolder {
            val binding = MessageMediaItemViewBinding.inflate(
                LayoutInflater.from(context),
                parent,
                false
            )
            // Click listeners are set once per holder, not on each bind; they read the current
            // position, so a recycled holder reports the item it shows now.
            return MessageMediaViewHolder(binding).also { holder ->
                holder.binding.previewContainer.setOnClickListener {
                    // NO_POSITION means the holder is not bound to a current position, so the
                    // click is ignored.
                    holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                        ?.let { listener.onItemClick(items[it]) }
                }
                holder.binding.previewDelete.setOnClickListener {
                    holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                        ?.let { listener.onItemDeleteClick(items[it]) }
                }
            }
        }

        override fun onBindViewHolder(holder: MessageMediaViewHolder, position: Int) {
            val state = items[position]
            val mediaItem = state.mediaItem
            val processState = state.processState
            val requestManager = Glide.with(holder.itemView.context)
            // Cancels any pending load on a recycled holder so an old thumbnail cannot land on the
            // new item; document rows keep the cleared thumbnail.
            requestManager.clear(holder.binding.thumbnail)
            with(holder.binding) {
                when (mediaItem.mediaType) {
                    MediaType.IMAGE, MediaType.VIDEO -> {
                        mediaPreview.visibility = View.VISIBLE
                        documentPreview.visibility = View.GONE

                        videoIcon.visibility = when (mediaItem.mediaType) {
                            MediaType.VIDEO -> View.VISIBLE
                            else -> View.GONE
                        }

                        // Glide decodes at a square size derived from the preview dimension, so it
                        // does not load full-resolution bitmaps.
                        val previewSize = Units.dp(AndroidUtil.getDimension(R.dimen.attachment_preview_size))
                        requestManager
                            .load(mediaItem.uri)
                            .placeholder(MediaUtils.getMediaPlaceHolder(mediaItem.mediaType == MediaType.IMAGE))
                            .override(previewSize, previewSize)
                            .into(holder.binding.thumbnail)
                    }
                    else -> {
                        documentPreview.visibility = View.VISIBLE
                        mediaPreview.visibility = View.GONE
                        extView.text = Utils.toUpperCase(mediaItem.metaData.fileExtension)
                    }
                }

                val inProcess = processState == MessageMediaPresenter.ProcessState.IN_PROCESS
                val showError = processState == MessageMediaPresenter.ProcessState.ERROR

                previewProgress.visibility = if (inProcess) View.VISIBLE else View.GONE
                previewError.visibility = if (showError) View.VISIBLE else View.GONE
                // Rows that are in process or in error are dimmed to half opacity; any other state
                // shows neither marker, at full opacity.
                previewContainer.alpha = if (inProcess || showError) 0.5f else 1.0f
            }
        }

        override fun getItemCount(): Int = items.size

        fun refreshData(data: List<MessageMediaPresenter.MediaItemState>) {
            this.items.clear()
            this.items.addAll(data)
            // Shows the last given item first; for example, input A, B, C displays as C, B, A, and
            // a click at position 0 reports C.
            this.items.reverse()
            // Rebinds every row, so no per-item change animations run.
            notifyDataSetChanged()
        }

        interface Listener {
            fun onItemClick(item: MessageMediaPresenter.MediaItemState)
            fun onItemDeleteClick(item: MessageMediaPresenter.MediaItemState)
        }
    }

    class MessageMediaViewHolder(val binding: MessageMediaItemViewBinding) : RecyclerView.ViewHolder(binding.root)

}
