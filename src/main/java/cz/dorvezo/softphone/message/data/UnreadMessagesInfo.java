package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.List;

/**
 * The unread incoming messages of all conversations.
 */
public class UnreadMessagesInfo {
    private final List<MessageEvent> mUnreadMessageList;

    public UnreadMessagesInfo(List<MessageEvent> unreadMessageList) {
        mUnreadMessageList = unreadMessageList;
    }

    public List<MessageEvent> getUnreadMessageList() {
        return mUnreadMessageList;
    }

    /**
     * @return how many conversations the unread messages are in
     */
    public int getConversationCount() {
        // Counts distinct stream keys: three messages in streams A, A and B give 2, and an empty
        // list gives 0.
        return (int) mUnreadMessageList.stream().map(MessageEvent::getStreamKey).distinct().count();
    }

    public boolean isOnlyOneConversationUnread() {
        return getConversationCount() == 1;
    }
}
