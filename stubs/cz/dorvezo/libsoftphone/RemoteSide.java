// Stands in for the native SIP engine (libsoftphone): the other end of its calls and messages.
// A test or a run plays the remote SIP peers through these calls.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventFields;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * What the remote side of the engine's calls and messages does.
 */
public final class RemoteSide {

	private RemoteSide() {
	}

	/**
	 * The callee of an outgoing call answers: the call is established.
	 */
	public static void answer(CallEvent call) {
		Engine.calls().remoteAnswered(call);
	}

	/**
	 * The callee of an outgoing call turns it down with a SIP status: 486, 600 and 603 make it
	 * Busy, 401, 403 and 407 Unauthorized, any other Error.
	 */
	public static void reject(CallEvent call, int code, String phrase) {
		Engine.calls().remoteRejected(call, code, phrase);
	}

	/**
	 * The other party hangs up: an established call ends, an unanswered incoming one is missed.
	 */
	public static void hangup(CallEvent call) {
		Engine.calls().remoteHungUp(call);
	}

	/**
	 * The other party puts the call on hold, or takes it off.
	 */
	public static void hold(CallEvent call, boolean held) {
		Engine.calls().remoteHeld(call, held);
	}

	/**
	 * The other party of an established call asks to transfer it (SIP REFER).
	 */
	public static void transfer(CallEvent call, String targetUri) {
		Engine.calls().remoteTransferRequest(call, targetUri);
	}

	/**
	 * The other party's ZRTP agrees on keys for the established call's audio: both screens show
	 * the short authentication string {@code sas} for the users to compare.
	 */
	public static void secureWithZrtp(CallEvent call, String sas) {
		Engine.calls().secureWithZrtp(call, sas);
	}

	/**
	 * The registrar refuses the account's registration with a SIP status.
	 */
	public static void refuseRegistration(String accountId, int code, String phrase) {
		Engine.accounts().refuse(accountId, code, phrase);
	}

	/**
	 * Someone calls the account.
	 *
	 * @return the incoming call, or null when there is no such account
	 */
	public static CallEvent call(String accountId, String fromUri, boolean video) {
		return Engine.calls().receive(accountId, fromUri, video);
	}

	/**
	 * Someone sends the account a message.
	 *
	 * @return the incoming message, or null when there is no such account
	 */
	public static MessageEvent sendMessage(String accountId, String fromUri, String body) {
		return Engine.events().receive(accountId, fromUri, body);
	}

	/**
	 * The other party of a stream starts or stops writing.
	 */
	public static void compose(String accountId, String fromUri, boolean active) {
		final MessageEvent probe = new MessageEvent();
		probe.addRemoteUser(new cz.dorvezo.libsoftphone.event.RemoteUser(fromUri));
		final InboundComposingInfo info = new InboundComposingInfo(Engine.events().streamOf(probe), accountId);
		info.active = active;
		Engine.events().receiveComposingInfo(info);
	}

	/**
	 * The voicemail server reports the account's mailbox.
	 */
	public static void voicemail(String accountId, int newMessages, int oldMessages) {
		Engine.accounts().setVoicemail(accountId, new Voicemail.Record(newMessages, oldMessages));
	}

	/**
	 * The other party of an outgoing message reads it.
	 */
	public static void read(MessageEvent message) {
		for (int i = 0; i < message.getRemoteUserCount(); i++)
			EventFields.setDelivery(message.getRemoteUser(i), cz.dorvezo.libsoftphone.event.RemoteUser.DELIVERY_READ,
					cz.dorvezo.libsoftphone.event.Timestamp.now());
		Engine.events().update(message);
	}

	/**
	 * The line of the address is now idle, ringing or in a call, as its busy lamp field shows.
	 */
	public static void lineState(String uri, BusyLampField.State state) {
		NativeBridge.setBlfState(uri, state);
	}
}
