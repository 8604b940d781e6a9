// Stands in for the native SIP engine (libsoftphone): writes the fields of events that only the
// engine sets, as the native side does through JNI.
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.contacts.ContactId;

public final class EventFields {

	private EventFields() {
	}

	public static void setEventId(Event event, long eventId) {
		event.eventId = eventId;
	}

	public static void setTimestamp(Event event, Timestamp timestamp) {
		event.timestamp = timestamp;
	}

	public static void setResult(Event event, int result) {
		event.result = result;
	}

	public static void setTimeEstablished(CallEvent call, Timestamp timestamp) {
		call.timeEstablished = timestamp;
	}

	public static void setDuration(CallEvent call, long seconds) {
		call.duration = seconds;
	}

	public static void setForwardedTo(CallEvent call, StreamParty party) {
		call.forwardedToParty = party;
	}

	public static void setTransferredTo(CallEvent call, StreamParty party) {
		call.transferredToParty = party;
	}

	public static void setDelivery(RemoteUser user, int status, Timestamp time) {
		user.deliveryStatus = status;
		if (status == RemoteUser.DELIVERY_READ)
			user.timeRead = time;
		else
			user.timeDelivered = time;
	}

	public static void setContact(RemoteUser user, ContactId contactId, String displayName, String contactLabel) {
		user.contactId = contactId;
		user.displayName = displayName;
		user.contactLabel = contactLabel;
	}

	public static EventStream newStream(String key) {
		return new EventStream(key);
	}

	public static void addParty(EventStream stream, StreamParty party) {
		stream.parties.add(party);
	}

}
