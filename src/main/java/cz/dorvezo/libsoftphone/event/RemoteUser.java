package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The other party of an event, as the event saw it: the address it was reached at and, once
 * matched with the contacts, who it is.
 */
public class RemoteUser {
	/**
	 * getDeliveryStatus returns one of these two values, or 0 while neither is known.
	 */
	public static final int DELIVERY_READ = 3;
	public static final int DELIVERY_DELIVERED = 4;

	/** the address the event went to or came from */
	public String transportUri;
	/** the address before any rewriting */
	public String originalTransportUri;
	public ContactId contactId;
	String displayName;
	String contactLabel;
	String genericUri;
	/**
	 * This is 0 until a delivery status is set, and getDeliveryStatus reports that as neither
	 * known.
	 */
	int deliveryStatus;
	Timestamp timeDelivered;
	Timestamp timeRead;

	public RemoteUser() {
	}

	/**
	 * Both addresses start out equal, so originalTransportUri keeps this value if transportUri is
	 * rewritten later.
	 */
	public RemoteUser(String transportUri) {
		this.transportUri = transportUri;
		this.originalTransportUri = transportUri;
	}

	public String getTransportUri() {
		return transportUri;
	}

	public ContactId getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getContactLabel() {
		return contactLabel;
	}

	public String getGenericUri() {
		return genericUri;
	}

	/**
	 * @return {@link #DELIVERY_DELIVERED}, {@link #DELIVERY_READ}, or 0 while neither is known
	 */
	public int getDeliveryStatus() {
		return deliveryStatus;
	}

	public Timestamp getTimeDelivered() {
		return timeDelivered;
	}

	public Timestamp getTimeRead() {
		return timeRead;
	}

	/**
	 * @return a party of a stream standing for this user
	 */
	public StreamParty toStreamParty() {
		// The delivery status and its times are left out, because a stream party has no fields for
		// them.
		final StreamParty party = new StreamParty(transportUri);
		party.currentOriginalTransportUri = originalTransportUri;
		party.contactId = contactId;
		party.displayName = displayName;
		party.contactLabel = contactLabel;
		party.genericUri = genericUri;
		return party;
	}

	/**
	 * @return the same user for a new event: without what the old event learnt of its delivery
	 */
	public RemoteUser copyAsNew() {
		// The delivery status stays 0 and both delivery times stay null, so the new event starts
		// with no delivery known. The ContactId reference is shared, not copied.
		final RemoteUser copy = new RemoteUser(transportUri);
		copy.originalTransportUri = originalTransportUri;
		copy.contactId = contactId;
		copy.displayName = displayName;
		copy.contactLabel = contactLabel;
		copy.genericUri = genericUri;
		return copy;
	}
}
