package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Something that happened with remote users: a call or a message. The SDK keeps events in
 * streams, one stream a conversation.
 */
public abstract class Event {
	public static final int DIRECTION_INCOMING = 1;
	public static final int DIRECTION_OUTGOING = 2;

	/**
	 * Values that go with an event while the app runs and are not stored.
	 */
	public static class Transients extends Json.Dict {
		/**
		 * @return the string value of {@code key}, if it holds one
		 */
		public Optional<String> getString(String key) {
			final Json value = get(key);
			// Empty both when the key is missing and when asString gives null for the value.
			return Optional.ofNullable(value == null ? null : value.asString());
		}
	}

	public final Transients transients = new Transients();

	long eventId = -1;
	/**
	 * Defaults to when the object was made, not when it was posted.
	 */
	Timestamp timestamp = Timestamp.now();
	int direction;
	/**
	 * The result values are distinct bits per kind of event. For example, CallEvent.RESULT_MISSED
	 * | RESULT_REJECTED = 6 matches either.
	 */
	int result;
	String accountId;
	EventStream stream;
	/**
	 * Owned by the event; the getters hand out items, never the lists.
	 */
	final List<RemoteUser> remoteUsers = new ArrayList<>();
	final Map<String, String> attributes = new HashMap<>();

	/**
	 * @return the id the SDK gave the event when it was posted, -1 before
	 */
	public long getEventId() {
		return eventId;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public Date getDate() {
		return timestamp.toDate();
	}

	/**
	 * @return {@link #DIRECTION_INCOMING} or {@link #DIRECTION_OUTGOING}
	 */
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * @return how the event went; the values depend on the kind of event
	 */
	public int getResult() {
		return result;
	}

	public String getAccountId() {
		return accountId;
	}

	/**
	 * @param accountId the account the event goes through; null for the default one
	 */
	public void setAccount(String accountId) {
		this.accountId = accountId;
	}

	public EventStream getStream() {
		return stream;
	}

	public void setStream(EventStream stream) {
		this.stream = stream;
	}

	public String getStreamKey() {
		// Null while the event has no stream.
		return stream == null ? null : stream.key;
	}

	public int getRemoteUserCount() {
		return remoteUsers.size();
	}

	public RemoteUser getRemoteUser(int index) {
		// Throws IndexOutOfBoundsException outside 0 to getRemoteUserCount() - 1.
		return remoteUsers.get(index);
	}

	public void addRemoteUser(RemoteUser user) {
		remoteUsers.add(user);
	}

	public void clearRemoteUsers() {
		remoteUsers.clear();
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Sets a stored attribute; a null value removes it.
	 */
	public void setAttribute(String name, String value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}
}
