package cz.dorvezo.softphone.message.data;

import cz.dorvezo.contact.Contact;

/**
 * A picked participant: a contact and which of its numbers was picked.
 */
public class Participant {
    private final Contact mContact;
    private final int mNumberPosition;

    /**
     * @param numberPosition the index of the picked number among the contact's phones
     */
    public Participant(Contact contact, int numberPosition) {
        mContact = contact;
        // Kept as given and never checked against the contact's phone count.
        mNumberPosition = numberPosition;
    }

    public Contact getContact() {
        return mContact;
    }

    public int getNumberPosition() {
        return mNumberPosition;
    }
}
