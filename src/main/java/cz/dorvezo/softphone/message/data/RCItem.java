/*
 * Rows of the recent conversations list, each of one type. Each constructor sets only the field of
 * its type and leaves the other two null, so callers read getRCItemType before calling a getter.
 */
package cz.dorvezo.softphone.message.data;

import cz.dorvezo.contact.Contact;

/**
 * A row of the recent conversations list: a conversation (1), a contact (2) or a section header (3).
 */
public class RCItem {
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_HEADER = 3;

    private final int mType;
    private final MessageItem mMessageItem;
    private final Contact mContact;
    private final String mHeaderText;

    public RCItem(MessageItem messageItem) {
        this(TYPE_CHAT, messageItem, null, null);
    }

    public RCItem(Contact contact) {
        this(TYPE_CONTACT, null, contact, null);
    }

    public RCItem(String headerText) {
        this(TYPE_HEADER, null, null, headerText);
    }

    /**
     * The type code and its one non-null field are fixed here and never change.
     */
    private RCItem(int type, MessageItem messageItem, Contact contact, String headerText) {
        mType = type;
        mMessageItem = messageItem;
        mContact = contact;
        mHeaderText = headerText;
    }

    public int getRCItemType() {
        return mType;
    }

    public MessageItem getMessageItem() {
        return mMessageItem;
    }

    public Contact getContact() {
        return mContact;
    }

    public String getHeaderText() {
        return mHeaderText;
    }
}
