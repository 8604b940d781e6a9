package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation: the events with one party or group of parties, under a key.
 */
public class EventStream {
	public final String key;
	final List<StreamParty> parties = new ArrayList<>();
	final Map<String, String> attributes = new HashMap<>();
	/**
	 * Starts at 0, so until it is set, every incoming event counts as unread.
	 */
	Timestamp lastSeen = new Timestamp(0);

	EventStream(String key) {
		this.key = key;
	}

	/**
	 * @return the stream stored under {@code key}, or null when there is none
	 */
	public static EventStream load(String key) {
		final StreamQuery query = new StreamQuery();
		query.withStreamKeys = new String[]{key};
		final StreamFetchResult result = Instance.Events.fetch(query);
		// Takes the first stream returned for the key.
		return result.streams.length == 0 ? null : result.streams[0];
	}

	/**
	 * Stores what was changed in this stream: its attributes and when it was last seen.
	 */
	public void save() {
		// Changes to lastSeen or attributes stay in memory until this is called.
		Engine.events().saveStream(this);
	}

	public int getStreamPartyCount() {
		return parties.size();
	}

	public StreamParty getStreamParty(int index) {
		return parties.get(index);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * @return whether more than one remote party takes part
	 */
	public boolean isGroupStream() {
		int count = 0;
		for (StreamParty party : parties)
			if (!party.hasAttribute("isMe"))
				count++;
		return count > 1;
	}

	/**
	 * @return the picture of the stream, or null when it has none
	 */
	public String getAvatarPath() {
		return attributes.get("avatar");
	}

	public void setLastSeenTimestamp(Timestamp timestamp) {
		lastSeen = timestamp;
	}

	public void setLastSeenNow() {
		lastSeen = Timestamp.now();
	}

	/**
	 * @return the count of incoming events newer than when the stream was last seen
	 */
	public int getUnreadCount() {
		final EventQuery query = new EventQuery();
		query.streamKey = key;
		// Outgoing events never count as unread.
		query.directionMask = Event.DIRECTION_INCOMING;
		int count = 0;
		// Fetches every incoming event of the stream and counts them in memory, so the cost grows
		// with the history.
		for (Event event : Instance.Events.fetch(query).events)
			if (event.getTimestamp().compareTo(lastSeen) > 0)
				count++;
		return count;
	}

	/**
	 * @return the time of the newest event, or null when the stream has none
	 */
	public Timestamp getLastEventTimestamp() {
		final EventQuery query = new EventQuery();
		query.streamKey = key;
		final EventPaging paging = new EventPaging();
		// Takes the first event the fetch returns as the newest.
		paging.limit = 1;
		final EventFetchResult result = Instance.Events.fetch(query, paging);
		return result.events.length == 0 ? null : result.events[0].getTimestamp();
	}

	@Override
	public boolean equals(Object o) {
		// Streams are equal by key alone.
		return o instanceof EventStream && key.equals(((EventStream) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
