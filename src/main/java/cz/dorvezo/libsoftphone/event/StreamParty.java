package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.contacts.CloudUsername;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.util.HashMap;
import java.util.Map;

/**
 * A party of an event stream: the address it is reached at and, once matched with the contacts,
 * who it is.
 */
public class StreamParty {
	public ContactId contactId;
	public String displayName;
	public String contactLabel;
	public String genericUri;
	/** the quick dial item standing for this party, if any */
	public String quickDialRecordId;
	public String currentOriginalTransportUri;
	private String mCurrentTransportUri;
	/**
	 * This map is package-private so the package can fill it. hasAttribute tells an absent name
	 * apart from one mapped to null.
	 */
	final Map<String, String> mAttributes = new HashMap<>();

	public StreamParty() {
	}

	/**
	 * Both addresses start out equal. Later calls to setCurrentTransportUri change only the
	 * current one.
	 */
	public StreamParty(String transportUri) {
		mCurrentTransportUri = transportUri;
		currentOriginalTransportUri = transportUri;
	}

	/**
	 * genericUri also gets the username, so all three addresses equal username.value.
	 */
	public StreamParty(CloudUsername username) {
		this(username.value);
		genericUri = username.value;
	}

	public String getCurrentTransportUri() {
		return mCurrentTransportUri;
	}

	/**
	 * The original address is taken only while it is still null. For example, after the
	 * no-argument constructor, setting "a" and then "b" leaves the original as "a".
	 */
	public void setCurrentTransportUri(String transportUri) {
		mCurrentTransportUri = transportUri;
		if (currentOriginalTransportUri == null)
			currentOriginalTransportUri = transportUri;
	}

	public boolean hasAttribute(String name) {
		return mAttributes.containsKey(name);
	}

	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	/**
	 * Matches this party with the contacts: a party known by its contact gets that contact's
	 * number, a party known by its address gets the contact holding that address.
	 *
	 * @param accountId the account the party is reached through, or null for the default one
	 * @return this party
	 */
	public StreamParty match(String accountId) {
		Engine.contacts().match(this);
		return this;
	}

	/**
	 * @param priorities unused: the order is contacts, then quick dial
	 * @return where this party's picture and name come from: "contacts", "qd", or "" when from nowhere
	 */
	public String resolveContactPriority(Object priorities) {
		// Contacts win over quick dial, so a party with both gives "contacts".
		if (contactId != null)
			return "contacts";
		if (quickDialRecordId != null)
			return "qd";
		return "";
	}

	public RemoteUser toRemoteUser() {
		// This mirrors RemoteUser.toStreamParty. quickDialRecordId and the attributes are dropped
		// because RemoteUser has no fields for them.
		final RemoteUser user = new RemoteUser(mCurrentTransportUri);
		user.originalTransportUri = currentOriginalTransportUri;
		user.contactId = contactId;
		user.displayName = displayName;
		user.contactLabel = contactLabel;
		user.genericUri = genericUri;
		return user;
	}
}
