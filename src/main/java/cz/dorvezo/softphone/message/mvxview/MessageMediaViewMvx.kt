package cz.dorvezo.softphone.message.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The strip of media attached to a message being written.
 */
interface MessageMediaViewMvx : ObservableViewMvx<MessageMediaViewMvx.Listener> {
    /**
     * Told when a shown media item, or its delete control, is tapped.
     */
    interface Listener {
        fun onMediaItemClick(item: MessageMediaPresenter.MediaItemState)
        fun onMediaItemDeleteClick(item: MessageMediaPresenter.MediaItemState)
    }

    fun showMediaItems(items: List<MessageMediaPresenter.MediaItemState>)

    fun setDisabled(disabled: Boolean)
}
