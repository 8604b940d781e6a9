// Stands in for the native SIP engine (libsoftphone): the calls, their states and media.
package cz.dorvezo.libsoftphone;

import android.Manifest;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.callback.NativeCallback;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.EventFields;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calls: an outgoing call goes Trying, then Ringing, and is established, held and ended on the
 * app's or the remote side's word; an incoming call goes IncomingTrying, then IncomingRinging.
 * Each change goes to the app's listeners; an ended call goes to the call history. A call stays
 * in the repository until the app closes it. Each call starts in a conference of its own.
 * Each new call and each change of a call's state or hold also goes to libsoftphone's Telecom side
 * (telecom.ConnectionService), which hands the calls to Android's Telecom when the calls go through
 * the system.
 */
final class EngineCalls {
	/** the most calls at once */
	static final int MAX_CALLS = 4;

	static final class Record {
		final CallEvent call;
		Call.State state;
		String conference;
		boolean localHold;
		boolean remoteHold;
		Call.DesiredMedia media = Call.DesiredMedia.voiceOnly();
		boolean remoteVideo;
		boolean recording;
		String dtmfDigits = "";
		String dtmfToDial = "";
		boolean waitingForDtmfConfirmation;
		ResponseStatusLine statusLine;
		String zrtpCallerId;
		/** the short authentication string of the call's ZRTP keys, null while the media is not secured by ZRTP */
		String sas;
		boolean sasVerified;
		boolean sasDismissed;

		Record(CallEvent call) {
			this.call = call;
		}

		boolean isIncoming() {
			return call.getDirection() == Event.DIRECTION_INCOMING;
		}
	}

	/** the repository: calls not yet closed */
	private final Map<CallEvent, Record> mCalls = new LinkedHashMap<>();
	/** the last state of closed calls */
	private final Map<CallEvent, Call.State> mClosed = new java.util.WeakHashMap<>();
	private int mConferences;

	Record recordOf(CallEvent call) {
		return mCalls.get(call);
	}

	// ---- placing

	/**
	 * Places an outgoing call posted by the app.
	 *
	 * @return 0 when the call is under way (or waits for the user's choice), 1 when it can't be placed
	 */
	int place(CallEvent call) {
		if (redirectionTakes(call))
			return 0;
		final boolean accountChosen = call.getAccountId() != null;
		final String accountId = accountChosen ? call.getAccountId() : Instance.Registration.getDefaultAccountId();
		final EngineAccounts.Account account = Engine.accounts().get(accountId);
		if (account == null || call.getRemoteUserCount() == 0) {
			Engine.log("Nothing to place a call to, or through");
			return 1;
		}
		call.setAccount(accountId);
		call.setDirection(Event.DIRECTION_OUTGOING);

		final DialActionSet actions = DialActionSet.fromJson(call.transients.get("dialAction"));
		final String scope = "gsm".equals(Engine.accounts().xmlOf(account).getTypeId()) ? "gsm" : "";
		if (actions.hasOptions()) {
			Engine.callApp("presentDialActionSheet", new CallActionSheetConfig(call, actions.optionsForScope(scope), chosen -> {
				call.transients.put("dialAction", DialActionSet.dialActionSetForDialAction(chosen).asJson());
				place(call);
			}));
			return 0;
		}
		final String forcedId = account.xml.getChildValue("dialOutAccount");
		if (!accountChosen && forcedId != null && Engine.accounts().get(forcedId) != null && !forcedId.equals(accountId)) {
			Engine.callApp("alertForcedDialing", forcedId, call, actions);
			return 0;
		}
		if (!Permission.check(Manifest.permission.RECORD_AUDIO)) {
			Engine.callApp("showPermissionMissingAlert", new String[]{Manifest.permission.RECORD_AUDIO}, (PermissionCallback) status -> {
				if (status == Permission.Status.Granted)
					place(call);
			});
			return 0;
		}
		if (nonTerminalCount() >= MAX_CALLS) {
			Engine.callApp("showMaxCallAlert", MAX_CALLS);
			return 1;
		}

		final DialAction action = actions.dialActionForScope(scope);
		EngineRewriting.apply(call.getRemoteUser(0), action);
		final Record record = begin(call, Call.State.Trying);
		record.media = new Call.DesiredMedia(true, DialAction.VIDEO_CALL.equals(action));
		final String number = call.getRemoteUser(0).getTransportUri();
		final int pause = firstPause(number);
		if (pause >= 0)
			record.dtmfToDial = number.substring(pause);
		Engine.callApp("showCallWithId", call);

		if (Engine.network() == Network.None) {
			Engine.callApp("showNoNetworkAlert");
			fail(record, new ResponseStatusLine("503", "No network"), Call.State.Error);
		} else if (account.state != RegistrationState.Registered) {
			Engine.callApp("showRegistrationAlert");
			fail(record, new ResponseStatusLine("408", "Not registered"), Call.State.Error);
		} else {
			Engine.post(() -> {
				if (record.state == Call.State.Trying)
					setState(record, Call.State.Ringing);
			});
		}
		return 0;
	}

	/**
	 * @return whether a redirect waiting for its target took the call's number
	 */
	private static boolean redirectionTakes(CallEvent call) {
		final Object callbacks = Engine.sdkService("cz.dorvezo.libsoftphone.call.CallRedirectionManagerCallbacks");
		return Boolean.TRUE.equals(Engine.callObject(callbacks, "onOutgoingCall", call));
	}

	private static int firstPause(String number) {
		final int comma = number.indexOf(',');
		final int semicolon = number.indexOf(';');
		if (comma < 0)
			return semicolon;
		return semicolon < 0 ? comma : Math.min(comma, semicolon);
	}

	/**
	 * Takes a call the remote side places.
	 */
	CallEvent receive(String accountId, String fromUri, boolean video) {
		if (Engine.accounts().get(accountId) == null)
			return null;
		final CallEvent call = new CallEvent();
		call.setAccount(accountId);
		call.setDirection(Event.DIRECTION_INCOMING);
		call.addRemoteUser(new RemoteUser(fromUri));
		final Record record = begin(call, Call.State.IncomingTrying);
		record.remoteVideo = video;
		Engine.post(() -> {
			if (record.state == Call.State.IncomingTrying)
				setState(record, Call.State.IncomingRinging);
		});
		return call;
	}

	private Record begin(CallEvent call, Call.State state) {
		EventFields.setEventId(call, Engine.events().nextId());
		EventFields.setTimestamp(call, Timestamp.now());
		call.setStream(Engine.events().historyStream());
		for (int i = 0; i < call.getRemoteUserCount(); i++)
			Engine.contacts().match(call.getRemoteUser(i));
		final Record record = new Record(call);
		record.conference = "conference" + (++mConferences);
		record.state = state;
		mCalls.put(call, record);
		Engine.log("Call " + call.getEventId() + " to/from " + call.getRemoteUser(0).getTransportUri() + ": " + state);
		Engine.fire(listeners -> listeners.onNewCall(call));
		Engine.fire(listeners -> listeners.onCallRepositoryChanged());
		Engine.fire(listeners -> listeners.onCallStateChanged(call, state));
		EngineVoice.callsChanged(mCalls.values());
		ConnectionService.addCall(call);
		return record;
	}

	// ---- states

	void setState(Record record, Call.State state) {
		if (record.state == state || record.state.isTerminal())
			return;
		record.state = state;
		Engine.log("Call " + record.call.getEventId() + ": " + state);
		if (state == Call.State.Established && record.call.getTimeEstablished() == null) {
			EventFields.setTimeEstablished(record.call, Timestamp.now());
			if (!record.dtmfToDial.isEmpty()) {
				record.waitingForDtmfConfirmation = record.dtmfToDial.charAt(0) == ';';
				if (!record.waitingForDtmfConfirmation)
					sendPendingDtmf(record, true);
			}
		}
		Engine.fire(listeners -> listeners.onCallStateChanged(record.call, state));
		if (state == Call.State.Established)
			Engine.fire(listeners -> listeners.onMediaStatusChanged(record.call));
		if (state.isTerminal())
			finish(record);
		EngineVoice.callsChanged(mCalls.values());
		ConnectionService.updateCall(record.call);
	}

	private void fail(Record record, ResponseStatusLine statusLine, Call.State state) {
		record.statusLine = statusLine;
		setState(record, state);
	}

	private void finish(Record record) {
		final CallEvent call = record.call;
		final Timestamp established = call.getTimeEstablished();
		if (established != null)
			EventFields.setDuration(call, (System.currentTimeMillis() - established.toMilliseconds()) / 1000);
		EventFields.setResult(call, resultOf(record));
		record.localHold = false;
		record.remoteHold = false;
		record.recording = false;
		Engine.events().store(call);
	}

	private static int resultOf(Record record) {
		switch (record.state) {
			case IncomingMissed:
				return CallEvent.RESULT_MISSED;
			case IncomingRejected:
				return CallEvent.RESULT_REJECTED;
			case IncomingForwarded:
			case IncomingAnsweredElsewhere:
				return CallEvent.RESULT_ELSEWHERE;
			default:
				return record.call.getTimeEstablished() != null ? CallEvent.RESULT_ANSWERED : CallEvent.RESULT_FAILED;
		}
	}

	Call.State stateOf(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record != null)
			return record.state;
		final Call.State closed = mClosed.get(call);
		return closed != null ? closed : Call.State.Terminated;
	}

	int nonTerminalCount() {
		int count = 0;
		for (Record record : mCalls.values())
			if (!record.state.isTerminal())
				count++;
		return count;
	}

	// ---- the app's word

	void hangup(CallEvent call, String reason) {
		final Record record = mCalls.get(call);
		if (record == null || record.state.isTerminal())
			return;
		Engine.log("Hanging up call " + call.getEventId() + ": " + reason);
		setState(record, isRinging(record) ? Call.State.IncomingRejected : Call.State.Terminated);
	}

	private static boolean isRinging(Record record) {
		return record.state == Call.State.IncomingTrying || record.state == Call.State.IncomingRinging
				|| record.state == Call.State.IncomingIgnored;
	}

	void answer(CallEvent call, Call.DesiredMedia media) {
		final Record record = mCalls.get(call);
		if (record == null || !isRinging(record))
			return;
		record.media = media;
		setState(record, Call.State.IncomingAnswered);
		Engine.post(() -> {
			if (record.state == Call.State.IncomingAnswered)
				setState(record, Call.State.Established);
		});
	}

	void setHeld(CallEvent call, boolean held) {
		final Record record = mCalls.get(call);
		if (record == null || record.state != Call.State.Established || record.localHold == held)
			return;
		record.localHold = held;
		Engine.fire(listeners -> listeners.onCallHoldStateChanged(call, holdStatesOf(record)));
		ConnectionService.updateCall(call);
	}

	void ignoreIncoming(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record != null && (record.state == Call.State.IncomingTrying || record.state == Call.State.IncomingRinging))
			setState(record, Call.State.IncomingIgnored);
	}

	void rejectIncoming(CallEvent call, Call.RejectReason reason) {
		final Record record = mCalls.get(call);
		if (record == null || !isRinging(record))
			return;
		Engine.log("Rejecting call " + call.getEventId() + ": " + reason.message);
		setState(record, Call.State.IncomingRejected);
	}

	void close(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record == null)
			return;
		if (!record.state.isTerminal())
			hangup(call, "closed");
		mCalls.remove(call);
		mClosed.put(call, record.state);
		Engine.fire(listeners -> listeners.onCallRepositoryChanged());
	}

	// ---- the remote side's word

	void remoteAnswered(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record != null && (record.state == Call.State.Trying || record.state == Call.State.Ringing))
			setState(record, Call.State.Established);
	}

	void remoteRejected(CallEvent call, int code, String phrase) {
		final Record record = mCalls.get(call);
		if (record == null || (record.state != Call.State.Trying && record.state != Call.State.Ringing))
			return;
		final Call.State state;
		if (code == 486 || code == 600 || code == 603)
			state = Call.State.Busy;
		else if (code == 401 || code == 403 || code == 407)
			state = Call.State.Unauthorized;
		else
			state = Call.State.Error;
		fail(record, new ResponseStatusLine(String.valueOf(code), phrase), state);
	}

	void remoteHungUp(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record == null || record.state.isTerminal())
			return;
		setState(record, isRinging(record) ? Call.State.IncomingMissed : Call.State.Terminated);
	}

	void remoteHeld(CallEvent call, boolean held) {
		final Record record = mCalls.get(call);
		if (record == null || record.state != Call.State.Established || record.remoteHold == held)
			return;
		record.remoteHold = held;
		Engine.fire(listeners -> listeners.onCallHoldStateChanged(call, holdStatesOf(record)));
	}

	/**
	 * The other party asks to transfer the call to {@code targetUri}: the user is asked, and on yes
	 * the call ends and a call to the target is placed.
	 */
	void remoteTransferRequest(CallEvent call, String targetUri) {
		final Record record = mCalls.get(call);
		if (record == null || record.state != Call.State.Established)
			return;
		final NativeCallback yes = new NativeCallback(() -> {
			EventFields.setTransferredTo(call, new StreamParty(targetUri).match(call.getAccountId()));
			setState(record, Call.State.Terminated);
			final CallEvent transferred = new CallEvent();
			transferred.setAccount(call.getAccountId());
			transferred.addRemoteUser(new RemoteUser(targetUri));
			place(transferred);
		});
		final NativeCallback no = new NativeCallback(() -> Engine.log("Transfer of call " + call.getEventId() + " refused"));
		Engine.callGuiApp("showAlertYesNo", "Call transfer",
				call.getRemoteUser(0).getTransportUri() + " asks to transfer the call to " + targetUri + ".", yes, no);
	}

	/**
	 * The ZRTP key exchange of the established call's audio agreed on keys with the short
	 * authentication string {@code sas}, for the users to compare.
	 */
	void secureWithZrtp(CallEvent call, String sas) {
		final Record record = mCalls.get(call);
		if (record == null || record.state != Call.State.Established)
			return;
		record.sas = sas;
		reportSecurity(record);
	}

	/**
	 * The user says whether the SAS matches what the other party reads (ZRTP's verified flag,
	 * cache flag 0x01).
	 */
	void setSasVerified(CallEvent call, boolean verified) {
		final Record record = mCalls.get(call);
		if (record == null || record.sas == null)
			return;
		record.sasVerified = verified;
		reportSecurity(record);
	}

	/**
	 * The user puts the SAS away: it is no longer reported for comparing.
	 */
	void dismissSas(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record == null || record.sas == null)
			return;
		record.sasDismissed = true;
		reportSecurity(record);
	}

	/**
	 * Reports the security of the call's audio in its {@code security} transient.
	 */
	private void reportSecurity(Record record) {
		final Json.Dict zrtp = new Json.Dict();
		zrtp.put("mitm", false);
		zrtp.put("cacheFlags", record.sasVerified ? 0x01 : 0);
		zrtp.put("confirmInfoValid", true);
		zrtp.put("sas", record.sasDismissed ? "" : record.sas);
		final Json.Dict audio = new Json.Dict();
		audio.put("state", "Encrypted");
		audio.put("active", true);
		audio.put("keyExchange", "ZRTP");
		audio.put("cipherSuite", "AES-256 / HMAC-SHA1-80");
		audio.put("zrtp", zrtp);
		final Json.Dict security = new Json.Dict();
		security.put("audio", audio);
		record.call.transients.put("security", security);
		Engine.fire(listeners -> listeners.onMediaStatusChanged(record.call));
	}

	// ---- media

	Call.HoldStates holdStatesOf(Record record) {
		return new Call.HoldStates(record.localHold, record.remoteHold);
	}

	void setDesiredMedia(CallEvent call, Call.DesiredMedia media) {
		final Record record = mCalls.get(call);
		if (record == null)
			return;
		record.media = media;
		EngineVoice.callsChanged(mCalls.values());
		Engine.fire(listeners -> listeners.onMediaStatusChanged(call));
		final boolean established = record.state == Call.State.Established;
		Engine.fire(listeners -> listeners.onVideoFlowChanged(established && record.remoteVideo, established && media.outgoingVideoEnabled));
	}

	/**
	 * Tells the listeners that the media of every call changed, e.g. on mute.
	 */
	void mediaChanged() {
		for (Record record : new ArrayList<>(mCalls.values()))
			Engine.fire(listeners -> listeners.onMediaStatusChanged(record.call));
	}

	void setRecording(CallEvent call, boolean recording) {
		final Record record = mCalls.get(call);
		if (record == null || record.state != Call.State.Established || record.recording == recording)
			return;
		record.recording = recording;
		if (recording)
			EngineVoice.record(call);
		Engine.fire(listeners -> listeners.onMediaStatusChanged(call));
	}

	/**
	 * Sends a key pressed on the keypad to the established calls that are not held.
	 */
	void dtmf(char key) {
		for (Record record : mCalls.values())
			if (record.state == Call.State.Established && !record.localHold)
				record.dtmfDigits += key;
	}

	void sendPendingDtmf(Record record, boolean clear) {
		final String digits = record.dtmfToDial.replaceAll("[,;]", "");
		record.dtmfDigits += digits;
		if (clear)
			record.dtmfToDial = "";
		record.waitingForDtmfConfirmation = false;
		Engine.fire(listeners -> listeners.onMediaStatusChanged(record.call));
	}

	// ---- conferences

	String conferenceOf(CallEvent call) {
		final Record record = mCalls.get(call);
		return record == null ? null : record.conference;
	}

	CallEvent[] callsOf(String conference) {
		final List<CallEvent> calls = new ArrayList<>();
		for (Record record : mCalls.values())
			if (record.conference.equals(conference))
				calls.add(record.call);
		return calls.toArray(new CallEvent[0]);
	}

	String[] conferences() {
		final Set<String> conferences = new LinkedHashSet<>();
		for (Record record : mCalls.values())
			if (!record.state.isTerminal())
				conferences.add(record.conference);
		return conferences.toArray(new String[0]);
	}

	/**
	 * @return the conference of the newest call that is neither ended nor held, or null
	 */
	String activeConference() {
		String active = null;
		for (Record record : mCalls.values())
			if (!record.state.isTerminal() && !record.localHold)
				active = record.conference;
		return active;
	}

	/**
	 * Moves the calls of {@code other} into {@code conference}, each taken off hold to be mixed.
	 */
	void join(String conference, String other) {
		if (conference.equals(other))
			return;
		for (Record record : mCalls.values()) {
			if (record.conference.equals(other))
				record.conference = conference;
			if (record.conference.equals(conference))
				setHeld(record.call, false);
		}
		Engine.log("Conference " + other + " joined into " + conference);
		Engine.fire(listeners -> listeners.onCallRepositoryChanged());
	}

	/**
	 * Takes the call into a conference of its own and holds it, the rest of its conference goes on.
	 */
	void split(CallEvent call) {
		final Record record = mCalls.get(call);
		if (record == null || callsOf(record.conference).length < 2)
			return;
		record.conference = "conference" + (++mConferences);
		setHeld(call, true);
		Engine.log("Call " + call.getEventId() + " split into " + record.conference);
		Engine.fire(listeners -> listeners.onCallRepositoryChanged());
	}

	boolean redirect(CallEvent call, String targetUri, boolean forward) {
		final Record record = mCalls.get(call);
		if (record == null)
			return false;
		final StreamParty target = new StreamParty(targetUri).match(call.getAccountId());
		if (forward && isRinging(record)) {
			EventFields.setForwardedTo(call, target);
			setState(record, Call.State.IncomingForwarded);
			return true;
		}
		if (!forward && record.state == Call.State.Established) {
			EventFields.setTransferredTo(call, target);
			setState(record, Call.State.Terminated);
			return true;
		}
		return false;
	}

	/**
	 * Connects the remote user of {@code source} with that of {@code target}; both calls end here.
	 */
	void attendedTransfer(CallEvent target, CallEvent source) {
		final Record targetRecord = mCalls.get(target);
		final Record sourceRecord = mCalls.get(source);
		if (targetRecord == null || sourceRecord == null
				|| targetRecord.state != Call.State.Established || sourceRecord.state != Call.State.Established)
			return;
		EventFields.setTransferredTo(source, target.getRemoteUser(0).toStreamParty());
		setState(sourceRecord, Call.State.Terminated);
		setState(targetRecord, Call.State.Terminated);
	}
}
