// Stands in for the native SIP engine (libsoftphone): the event store (call history and
// messages), its streams, drafts and composing infos.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventFields;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.message.data.MsgDeleteData;
import cz.dorvezo.softphone.message.data.StreamDeleteData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The events the app posted and the remote side sent, kept in memory in streams: the calls in the
 * call history stream, the messages in one stream a set of remote parties.
 */
public final class EngineEvents {
	private final List<Event> mEvents = new ArrayList<>();
	private final Map<String, EventStream> mStreams = new LinkedHashMap<>();
	private final Map<String, MessageEvent> mDrafts = new HashMap<>();
	private final List<InboundComposingInfo> mInboundComposing = new ArrayList<>();
	private long mLastId;

	synchronized long nextId() {
		return ++mLastId;
	}

	// ---- streams

	synchronized EventStream historyStream() {
		return stream(StreamQuery.legacyCallHistoryStreamKey(), null);
	}

	/**
	 * @return the stream under {@code key}, made with the parties of {@code users} if there is none
	 */
	private synchronized EventStream stream(String key, List<RemoteUser> users) {
		EventStream stream = mStreams.get(key);
		if (stream == null) {
			stream = EventFields.newStream(key);
			if (users != null)
				for (RemoteUser user : users)
					EventFields.addParty(stream, user.toStreamParty());
			mStreams.put(key, stream);
		}
		return stream;
	}

	/**
	 * @return the stream of the message's remote users: one stream for each set of addresses
	 */
	EventStream streamOf(MessageEvent message) {
		final List<RemoteUser> users = new ArrayList<>();
		final TreeSet<String> addresses = new TreeSet<>();
		for (int i = 0; i < message.getRemoteUserCount(); i++) {
			users.add(message.getRemoteUser(i));
			addresses.add(message.getRemoteUser(i).getTransportUri());
		}
		return stream(String.join(",", addresses), users);
	}

	/**
	 * @return the stream of the parties (those that are not this user), made when there is none
	 */
	EventStream streamOf(StreamParty[] parties) {
		final MessageEvent probe = new MessageEvent();
		for (StreamParty party : parties)
			if (!party.hasAttribute("isMe"))
				probe.addRemoteUser(party.toRemoteUser());
		final EventStream stream = streamOf(probe);
		changed(new long[0], stream.key);
		return stream;
	}

	/**
	 * Stores what the app changed in a stream and tells the listeners.
	 */
	public void saveStream(EventStream stream) {
		synchronized (this) {
			mStreams.put(stream.key, stream);
		}
		changed(new long[0], stream.key);
	}

	// ---- posting

	int post(Event event) {
		if (event instanceof CallEvent)
			return Engine.calls().place((CallEvent) event);
		if (event instanceof MessageEvent)
			return send((MessageEvent) event);
		return 1;
	}

	/**
	 * Sends an outgoing message: it is stored as sending, then sent once the network takes it.
	 *
	 * @return 0 when sending, 1 when the message has no one to go to or no account to go through
	 */
	private int send(MessageEvent message) {
		final String accountId = message.getAccountId() != null ? message.getAccountId() : Instance.Registration.getDefaultAccountId();
		if (message.getRemoteUserCount() == 0 || Engine.accounts().get(accountId) == null)
			return 1;
		message.setAccount(accountId);
		message.setDirection(Event.DIRECTION_OUTGOING);
		if (message.getStream() == null)
			message.setStream(streamOf(message));
		EventFields.setEventId(message, nextId());
		EventFields.setTimestamp(message, Timestamp.now());
		EventFields.setResult(message, MessageEvent.RESULT_SENDING);
		synchronized (this) {
			mEvents.add(message);
		}
		changed(new long[]{message.getEventId()}, message.getStreamKey());
		Engine.post(() -> {
			final boolean sent = Engine.network() != Network.None;
			if (sent) {
				EventFields.setResult(message, MessageEvent.RESULT_SENT);
				for (int i = 0; i < message.getRemoteUserCount(); i++)
					EventFields.setDelivery(message.getRemoteUser(i), RemoteUser.DELIVERY_DELIVERED, Timestamp.now());
			} else {
				EventFields.setResult(message, MessageEvent.RESULT_FAILED);
				message.transients.put("transportErrorCode", "noNetwork");
			}
			changed(new long[]{message.getEventId()}, message.getStreamKey());
			Engine.callApp("messageSendingComplete", String.valueOf(message.getEventId()), sent);
		});
		return 0;
	}

	/**
	 * Takes a message the remote side sent.
	 */
	MessageEvent receive(String accountId, String fromUri, String body) {
		if (Engine.accounts().get(accountId) == null)
			return null;
		final MessageEvent message = new MessageEvent();
		message.setAccount(accountId);
		message.setDirection(Event.DIRECTION_INCOMING);
		message.setBody(body);
		final RemoteUser sender = new RemoteUser(fromUri);
		Engine.contacts().match(sender);
		message.addRemoteUser(sender);
		message.setStream(streamOf(message));
		EventFields.setEventId(message, nextId());
		EventFields.setTimestamp(message, Timestamp.now());
		EventFields.setResult(message, MessageEvent.RESULT_RECEIVED);
		synchronized (this) {
			mEvents.add(message);
		}
		changed(new long[]{message.getEventId()}, message.getStreamKey());
		return message;
	}

	/**
	 * Stores an ended call in the call history.
	 */
	void store(CallEvent call) {
		synchronized (this) {
			mEvents.add(call);
		}
		changed(new long[]{call.getEventId()}, call.getStreamKey());
	}

	/**
	 * Stores what the app changed in a stored event.
	 */
	public void update(Event event) {
		changed(new long[]{event.getEventId()}, event.getStreamKey());
	}

	private void changed(long[] eventIds, String streamKey) {
		final ChangedEvents events = new ChangedEvents();
		events.eventIds = eventIds;
		final ChangedStreams streams = new ChangedStreams();
		streams.streamKeys = streamKey == null ? new String[0] : new String[]{streamKey};
		Engine.fire(listeners -> listeners.onEventsChanged(events, streams));
	}

	// ---- fetching

	EventFetchResult fetch(EventQuery query, EventPaging paging) {
		final List<Event> matching;
		synchronized (this) {
			matching = mEvents.stream().filter(matcher(query)).collect(Collectors.toList());
		}
		final boolean descending = paging == null || paging.order != EventPaging.ORDER_ASCENDING;
		final Comparator<Event> byTime = Comparator.comparing(Event::getTimestamp).thenComparingLong(Event::getEventId);
		matching.sort(descending ? byTime.reversed() : byTime);
		List<Event> page = matching;
		if (paging != null) {
			if (paging.before != null)
				page = page.stream().filter(e -> byTime.compare(e, paging.before) < 0).collect(Collectors.toList());
			if (paging.after != null)
				page = page.stream().filter(e -> byTime.compare(e, paging.after) > 0).collect(Collectors.toList());
			final int from = Math.min(Math.max(paging.offset, 0), page.size());
			final int to = paging.limit > 0 ? Math.min(from + paging.limit, page.size()) : page.size();
			page = page.subList(from, to);
		}
		return new EventFetchResult(page.toArray(new Event[0]), matching.size());
	}

	private static Predicate<Event> matcher(EventQuery query) {
		Predicate<Event> matcher = event -> true;
		if (query.eventIds != null) {
			final List<Long> ids = Arrays.asList(query.eventIds);
			matcher = matcher.and(event -> ids.contains(event.getEventId()));
		}
		if (query.eventType != null)
			matcher = matcher.and(query.eventType::isInstance);
		if (query.streamKey != null)
			matcher = matcher.and(event -> query.streamKey.equals(event.getStreamKey()));
		if (query.directionMask != 0)
			matcher = matcher.and(event -> (event.getDirection() & query.directionMask) != 0);
		if (query.hidden != null)
			matcher = matcher.and(event -> query.hidden == "1".equals(event.getAttribute("hidden")));
		if (query instanceof CallEventQuery) {
			final CallEventQuery calls = (CallEventQuery) query;
			if (calls.remoteUserPattern != null && !calls.remoteUserPattern.isEmpty())
				matcher = matcher.and(event -> hasRemoteUserLike(event, calls.remoteUserPattern));
			if (calls.withRecording != null)
				matcher = matcher.and(event -> calls.withRecording == (event.getAttribute("recording") != null));
			if (calls.withRecordingProtected != null)
				matcher = matcher.and(event -> calls.withRecordingProtected == "1".equals(event.getAttribute("recordingProtected")));
			if (calls.resultMask != 0)
				matcher = matcher.and(event -> (event.getResult() & calls.resultMask) != 0);
			if (calls.newerThan != null)
				matcher = matcher.and(event -> event.getTimestamp().compareTo(calls.newerThan) > 0);
		}
		return matcher;
	}

	private static boolean hasRemoteUserLike(Event event, String pattern) {
		final String lower = pattern.toLowerCase(Locale.ROOT);
		for (int i = 0; i < event.getRemoteUserCount(); i++) {
			final RemoteUser user = event.getRemoteUser(i);
			if (contains(user.getTransportUri(), lower) || contains(user.getDisplayName(), lower))
				return true;
		}
		return false;
	}

	private static boolean contains(String text, String lowerPart) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(lowerPart);
	}

	/**
	 * @return the matching streams, the one with the newest event first
	 */
	StreamFetchResult fetch(StreamQuery query) {
		final List<EventStream> streams;
		synchronized (this) {
			streams = new ArrayList<>(mStreams.values());
		}
		if (query.withStreamKeys != null)
			streams.removeIf(stream -> !Arrays.asList(query.withStreamKeys).contains(stream.key));
		if (query.withoutStreamKeys != null)
			streams.removeIf(stream -> Arrays.asList(query.withoutStreamKeys).contains(stream.key));
		final Map<EventStream, Long> newest = new HashMap<>();
		for (EventStream stream : streams) {
			final Timestamp last = stream.getLastEventTimestamp();
			newest.put(stream, last == null ? 0 : last.toMilliseconds());
		}
		streams.sort(Comparator.comparing((EventStream stream) -> newest.get(stream)).reversed());
		return new StreamFetchResult(streams.toArray(new EventStream[0]));
	}

	// ---- removing

	void remove(long[] eventIds) {
		final List<Long> ids = Arrays.stream(eventIds).boxed().collect(Collectors.toList());
		removeMatching(event -> ids.contains(event.getEventId()));
	}

	void remove(CallEventQuery query) {
		removeMatching(matcher(query));
	}

	private void removeMatching(Predicate<Event> matcher) {
		final List<Event> removed;
		synchronized (this) {
			removed = mEvents.stream().filter(matcher).collect(Collectors.toList());
			mEvents.removeAll(removed);
		}
		if (removed.isEmpty())
			return;
		final ChangedEvents events = new ChangedEvents();
		events.eventIds = removed.stream().mapToLong(Event::getEventId).toArray();
		final ChangedStreams streams = new ChangedStreams();
		streams.streamKeys = removed.stream().map(Event::getStreamKey).distinct().toArray(String[]::new);
		Engine.fire(listeners -> listeners.onEventsChanged(events, streams));
	}

	/**
	 * Removes the stream with its events and draft.
	 */
	void removeStream(String streamKey) {
		removeMatching(event -> streamKey.equals(event.getStreamKey()));
		synchronized (this) {
			mDrafts.remove(streamKey);
			mStreams.remove(streamKey);
		}
		changed(new long[0], streamKey);
	}

	/**
	 * The messaging server deletes the messages, or an attachment of each: for this user (they go from
	 * this device), or for all parties (the remote parties' copies go too).
	 */
	void deleteRemotely(MsgDeleteData[] messages, boolean forAll) {
		for (MsgDeleteData data : messages) {
			final MessageEvent message = data.getEventToDelete();
			Engine.log("Server deletes " + (data.getAttachmentId() < 0 ? "message " : "attachment " + data.getAttachmentId() + " of message ")
					+ message.getEventId() + (forAll ? " for all" : " for me"));
			if (!data.getDeleteLocally())
				continue;
			if (data.getAttachmentId() < 0) {
				remove(new long[]{message.getEventId()});
			} else {
				message.removeAttachment(data.getAttachmentId());
				update(message);
			}
		}
	}

	/**
	 * The messaging server deletes the stream: for this user, or for all parties.
	 */
	void deleteRemotely(StreamDeleteData data, boolean forAll) {
		Engine.log("Server deletes stream " + data.getStreamToDelete().key + (forAll ? " for all" : " for me"));
		if (data.getDeleteLocally())
			removeStream(data.getStreamToDelete().key);
	}

	/**
	 * The messaging server of the stand-in keeps no content of received attachments: the download ends without it.
	 */
	void download(MessageEvent message, long attachmentId) {
		Engine.log("No content of attachment " + attachmentId + " of message " + message.getEventId() + " to download");
		Engine.post(() -> update(message));
	}

	// ---- drafts and composing

	synchronized MessageEvent fetchDraft(String streamKey) {
		return mDrafts.get(streamKey);
	}

	/**
	 * Keeps the draft of its stream; the stream's listeners learn of it.
	 */
	void saveDraft(MessageEvent draft) {
		synchronized (this) {
			mDrafts.put(draft.getStreamKey(), draft);
		}
		changed(new long[0], draft.getStreamKey());
	}

	synchronized void removeDraft(String streamKey) {
		mDrafts.remove(streamKey);
	}

	void sendComposingInfo(ComposingInfo info) {
		Engine.log("Composing in " + info.stream.key + ": " + info.active);
	}

	/**
	 * Takes what the remote side tells of its writing in a stream.
	 */
	void receiveComposingInfo(InboundComposingInfo info) {
		synchronized (this) {
			mInboundComposing.removeIf(known -> known.stream.equals(info.stream));
			if (info.active)
				mInboundComposing.add(info);
		}
		changed(new long[0], info.stream.key);
	}

	synchronized InboundComposingInfo[] activeComposingInfos() {
		return mInboundComposing.toArray(new InboundComposingInfo[0]);
	}
}
