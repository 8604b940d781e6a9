package cz.dorvezo.softphone.message.mvxview;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * The conversation screen.
 */
public interface MessageDetailMvx {
    /**
     * The messages of a conversation, oldest first.
     */
    interface ConversationListModel {
        /**
         * Position 0 is the oldest message; the last is getCount() - 1.
         */
        MessageEvent getItem(int position);

        MessageEvent getLastOutgoingItem();

        int getCount();

        int getUnreadCount();
    }
}
