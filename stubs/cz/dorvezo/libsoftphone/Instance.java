// Stands in for the native SIP engine (libsoftphone): Instance is the engine's face to the app.
// Its groups hand each call to the engine's stores (Engine*.java beside this file).
package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.util.List;

public final class Instance {

	/** the engine's settings */
	public static Preferences preferences = new Preferences();

	private Instance() {
	}

	/**
	 * Starts the engine: from now on it reports to {@code listeners}.
	 */
	public static void init(Context context, Listeners listeners) {
		Engine.init(context, listeners);
	}

	/**
	 * Hands the engine the provisioning: it takes the accounts and registers them.
	 */
	public static void provision(Xml provisioningXml) {
		NativeBridge.provisioned(provisioningXml);
		Engine.accounts().provision(provisioningXml);
	}

	public static boolean isInitialized() {
		return Engine.isInitialized();
	}

	public static final class Settings {
		/**
		 * @return a value the app stored in the engine under {@code hive}, or null
		 */
		public static String getPrivateValue(String hive, String key) {
			return Engine.prefs().getPrivateValue(hive, key);
		}

		public static void setPrivateValue(String hive, String key, String value) {
			Engine.prefs().setPrivateValue(hive, key, value);
		}
	}

	public static final class Registration {
		public static int getAccountCount() {
			return Engine.accounts().count();
		}

		public static AccountXml getAccount(int index) {
			return Engine.accounts().xmlOf(Engine.accounts().get(index));
		}

		public static AccountXml getAccount(String accountId) {
			return Engine.accounts().xmlOf(Engine.accounts().get(accountId));
		}

		public static String getAccountId(int index) {
			final EngineAccounts.Account account = Engine.accounts().get(index);
			return account == null ? null : account.id;
		}

		public static int getAccountIndex(String accountId) {
			return Engine.accounts().indexOf(accountId);
		}

		public static int getDefaultAccountIndex() {
			return Engine.accounts().defaultIndex();
		}

		public static String getDefaultAccountId() {
			return getAccountId(getDefaultAccountIndex());
		}

		public static AccountXml getDefaultAccount() {
			return getAccount(getDefaultAccountIndex());
		}

		public static int[] getEnabledAccountIndexes() {
			return Engine.accounts().indexes(true);
		}

		public static int[] getDisabledAccountIndexes() {
			return Engine.accounts().indexes(false);
		}

		public static boolean isAccountEnabled(int index) {
			final EngineAccounts.Account account = Engine.accounts().get(index);
			return account != null && account.isEnabled();
		}

		public static void deleteAccount(String accountId) {
			Engine.accounts().delete(accountId);
		}

		public static RegistrationState getRegistrationState(int index) {
			return Engine.accounts().stateOf(Engine.accounts().get(index));
		}

		public static RegistrationState getRegistrationState(String accountId) {
			return Engine.accounts().stateOf(Engine.accounts().get(accountId));
		}

		/**
		 * @return what the voicemail server last reported of the account's mailbox, or null
		 */
		public static Voicemail.Record getVoicemail(String accountId) {
			final EngineAccounts.Account account = Engine.accounts().get(accountId);
			return account == null ? null : account.voicemail;
		}

		/**
		 * @return whether the account's do-not-disturb setting ({@code dnd}) is on
		 */
		public static boolean isDndActive(String accountId) {
			final AccountXml account = getAccount(accountId);
			return account != null && "1".equals(account.getString("dnd"));
		}

		/**
		 * @return the account that pushes name by {@code selector} (the account's id), or null
		 */
		public static String getAccountIdForSelector(String selector) {
			return Engine.accounts().get(selector) == null ? null : selector;
		}

		/**
		 * Registers the enabled accounts again.
		 */
		public static void updateAll() {
			Engine.accounts().registerAll();
		}

		/**
		 * Asks the account's rate service for the price of calling {@code number}.
		 *
		 * @return the running query, or null when the account has no rate service
		 */
		public static Handle queryRate(String fromAccountId, String number, RateCallback callback) {
			return null;
		}
	}

	public static final class Calls {
		public static Call.State getState(CallEvent call) {
			return Engine.calls().stateOf(call);
		}

		public static int getNonTerminalCount() {
			return Engine.calls().nonTerminalCount();
		}

		public static StreamAvailability isVideoAvailable(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			final boolean established = record != null && record.state == Call.State.Established;
			return new StreamAvailability(established && record.remoteVideo, established && record.media.outgoingVideoEnabled);
		}

		public static boolean offersIncomingVideo(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record != null && record.remoteVideo;
		}

		public static Call.DesiredMedia getDesiredMedia(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record == null ? Call.DesiredMedia.voiceOnly() : record.media;
		}

		public static void setDesiredMedia(CallEvent call, Call.DesiredMedia media) {
			Engine.calls().setDesiredMedia(call, media);
		}

		/**
		 * @return the DTMF digits sent in the call so far
		 */
		public static String getDtmfDigits(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record == null ? "" : record.dtmfDigits;
		}

		public static void clearDtmfDigits(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			if (record != null)
				record.dtmfDigits = "";
		}

		/**
		 * @return the digits dialed after a pause (",") or a wait (";") that are still to be sent
		 */
		public static String getDtmfToDial(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record == null ? "" : record.dtmfToDial;
		}

		/**
		 * @return whether digits after a wait (";") wait for the user to send them
		 */
		public static boolean isCallWaitingForDtmfConfirmation(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record != null && record.waitingForDtmfConfirmation;
		}

		public static void executeDtmfAndClear(CallEvent call, boolean clear) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			if (record != null)
				Engine.calls().sendPendingDtmf(record, clear);
		}

		/**
		 * @return the status line of the final answer to the call's INVITE, or an empty one
		 */
		public static ResponseStatusLine getInviteResponseStatusLine(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return record == null || record.statusLine == null ? new ResponseStatusLine("", "") : record.statusLine;
		}

		/**
		 * @return the media statistics; the stand-in carries no media, so nothing is measured
		 */
		public static Call.Statistics getStatistics(CallEvent call) {
			return new Call.Statistics(-1, 0, 0);
		}

		public static Call.RecordingStatus isRecording(CallEvent call) {
			final EngineCalls.Record record = Engine.calls().recordOf(call);
			return new Call.RecordingStatus(record != null && record.recording ? Call.RecordingStatus.State.Recording : Call.RecordingStatus.State.Stopped);
		}

		public static void setRecording(CallEvent call, boolean recording) {
			Engine.calls().setRecording(call, recording);
		}

		public static void hangup(CallEvent call, String reason) {
			Engine.calls().hangup(call, reason);
		}

		public static void close(CallEvent call) {
			Engine.calls().close(call);
		}

		public static void ignoreIncoming(CallEvent call) {
			Engine.calls().ignoreIncoming(call);
		}

		public static void rejectIncomingEverywhere(CallEvent call, Call.RejectReason reason) {
			Engine.calls().rejectIncoming(call, reason);
		}

		/**
		 * Answers the ringing call with the media.
		 */
		public static void answerIncoming(CallEvent call, Call.DesiredMedia media) {
			Engine.calls().answer(call, media);
		}

		/**
		 * Puts the established call on hold, or takes it off.
		 */
		public static void setHeld(CallEvent call, boolean held) {
			Engine.calls().setHeld(call, held);
		}

		/**
		 * @return the energy of the audio heard in the call, 0 to 1; the stand-in carries no media, so silence
		 */
		public static float getIncomingEnergy(CallEvent call) {
			return 0;
		}

		/**
		 * @return the energy of the audio sent in the call, 0 to 1; the stand-in carries no media, so silence
		 */
		public static float getOutgoingEnergy(CallEvent call) {
			return 0;
		}

		/**
		 * Sends the call to another address: a ringing call is forwarded, an established one
		 * transferred.
		 *
		 * @return whether the call was in a state to go
		 */
		public static boolean redirect(CallEvent call, String targetUri, boolean forward) {
			return Engine.calls().redirect(call, targetUri, forward);
		}

		public static final class Conferences {
			public static String get(CallEvent call) {
				return Engine.calls().conferenceOf(call);
			}

			public static CallEvent[] getCalls(String conference) {
				return Engine.calls().callsOf(conference);
			}

			public static CallEvent[] getCalls(CallEvent call) {
				final String conference = get(call);
				return conference == null ? new CallEvent[0] : getCalls(conference);
			}

			public static int getSize(String conference) {
				return getCalls(conference).length;
			}

			public static int getSize(CallEvent call) {
				return getCalls(call).length;
			}

			public static String getActive() {
				return Engine.calls().activeConference();
			}

			public static String[] list() {
				return Engine.calls().conferences();
			}

			public static int count() {
				return list().length;
			}

			public static void attendedTransfer(CallEvent target, CallEvent source) {
				Engine.calls().attendedTransfer(target, source);
			}

			/**
			 * Moves the calls of {@code other} into {@code conference}: all of them are mixed.
			 */
			public static void join(String conference, String other) {
				Engine.calls().join(conference, other);
			}

			/**
			 * Takes the call out of its conference into one of its own, on hold.
			 */
			public static void split(CallEvent call) {
				Engine.calls().split(call);
			}
		}
	}

	public static final class Audio {
		/**
		 * Sends the key to the established calls that are not held.
		 */
		public static void dtmfOn(byte key) {
			Engine.calls().dtmf((char) key);
		}

		/**
		 * Ends the key's tone.
		 */
		public static void dtmfOff() {
			Engine.log("DTMF key released");
		}

		public static boolean isMuted() {
			return EngineAudio.isMuted();
		}

		public static void setMuted(boolean muted) {
			EngineAudio.setMuted(muted);
		}

		public static AudioRoute[] getAvailableCallAudioRoutes() {
			return EngineAudio.availableRoutes();
		}

		public static AudioRoute getCurrentHardwareAudioRoute() {
			return EngineAudio.currentRoute();
		}

		public static void setCallAudioRoute(AudioRoute route) {
			EngineAudio.setRoute(route);
		}
	}

	public static final class Events {
		public static EventFetchResult fetch(EventQuery query) {
			return Engine.events().fetch(query, null);
		}

		public static EventFetchResult fetch(EventQuery query, EventPaging paging) {
			return Engine.events().fetch(query, paging);
		}

		public static StreamFetchResult fetch(StreamQuery query) {
			return Engine.events().fetch(query);
		}

		/**
		 * Posts an event: an outgoing call is placed, an outgoing message sent.
		 *
		 * @return 0 when under way, else a code of why not
		 */
		public static int post(Event event) {
			return Engine.events().post(event);
		}

		public static void remove(long eventId) {
			Engine.events().remove(new long[]{eventId});
		}

		public static void remove(long[] eventIds) {
			Engine.events().remove(eventIds);
		}

		public static void remove(CallEventQuery query) {
			Engine.events().remove(query);
		}

		public static Event fetchDraft(String streamKey) {
			return Engine.events().fetchDraft(streamKey);
		}

		public static void saveDraft(MessageEvent draft) {
			Engine.events().saveDraft(draft);
		}

		public static void removeDraft(String streamKey) {
			Engine.events().removeDraft(streamKey);
		}

		public static void sendComposingInfo(ComposingInfo info) {
			Engine.events().sendComposingInfo(info);
		}

		/**
		 * Stores what the app changed in a stored event (e.g. an attachment it removed).
		 */
		public static void update(Event event) {
			Engine.events().update(event);
		}

		/**
		 * @return the stream of the remote parties, made (and stored) when there is none yet
		 */
		public static EventStream getStream(StreamParty[] parties) {
			return Engine.events().streamOf(parties);
		}

		/**
		 * Removes the stream with its events and draft.
		 */
		public static void removeStream(String streamKey) {
			Engine.events().removeStream(streamKey);
		}

		/**
		 * Deletes the messages (or one attachment of each) on the messaging server: for this user, or for all
		 * parties; those deleted locally go from this device too.
		 */
		public static void delete(cz.dorvezo.softphone.message.data.MsgDeleteData[] messages, boolean forAll) {
			Engine.events().deleteRemotely(messages, forAll);
		}

		/**
		 * Deletes the stream on the messaging server: for this user, or for all parties.
		 */
		public static void delete(cz.dorvezo.softphone.message.data.StreamDeleteData stream, boolean forAll) {
			Engine.events().deleteRemotely(stream, forAll);
		}

		/**
		 * Downloads the content of an attachment of a received message from the messaging server.
		 */
		public static void downloadAttachment(MessageEvent message, long attachmentId) {
			Engine.events().download(message, attachmentId);
		}

		public static InboundComposingInfo[] getActiveComposingInfos() {
			return Engine.events().activeComposingInfos();
		}
	}

	public static final class Contacts {
		/**
		 * @return the contact's record, or null when there is no such contact
		 */
		public static Json.Dict get(ContactId contactId) {
			return Engine.contacts().get(contactId);
		}

		public static ContactSource[] getSources() {
			return Engine.contacts().sources();
		}

		/**
		 * @return the file of a contact's picture, as the source names it in the contact's record
		 */
		public static File getAvatarPath(ContactSource source, String avatar) {
			return new File(new File(Engine.context().getFilesDir(), "avatars/" + source.value), avatar);
		}

		public static int getCount(ContactSource source) {
			return Engine.contacts().list(source, null).size();
		}

		public static ContactSection[] getSections(ContactSource source, ContactQuery query) {
			return Engine.contacts().sections(source, query);
		}

		/**
		 * @return the {@code count} contacts from {@code start} on, by name
		 */
		public static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query, int start, int count) {
			final List<Json.Dict> records = Engine.contacts().list(source, query);
			final int from = Math.min(Math.max(start, 0), records.size());
			return new ContactIterator(records.subList(from, Math.min(from + count, records.size())));
		}

		/**
		 * @param limit the most matches; 0 for all
		 */
		public static IndexMatch[] search(IndexQuery query, int limit, boolean sorted, String text) {
			return Engine.contacts().search(query, limit);
		}

		/**
		 * Reads the source again, e.g. once the app may read the address book; a source that needs a
		 * sign-in asks the user for it.
		 */
		public static void ensureValidState(ContactSource source) {
			Engine.contacts().reload(source);
		}

		/**
		 * Smart contacts: numbers that a cloud service finds callers for. The stand-in has no such
		 * service, so none are known.
		 */
		public static final class Smart {
			public static boolean isEnabled() {
				return false;
			}

			public static ContactId[] list() {
				return new ContactId[0];
			}

			public static ContactId find(String number) {
				return null;
			}
		}
	}

	public static final class Blf {
		/**
		 * @return the state of the line a busy lamp field watches; Unknown when none watches it
		 */
		public static BusyLampField.State getState(String uri) {
			return NativeBridge.getBlfState(uri);
		}
	}

	/**
	 * The default account's BroadSoft server (XSI), which keeps a call log of its own.
	 */
	public static final class Broadsoft {
		/**
		 * Fetches the account's placed, received and missed calls from the server; the callback gets them on
		 * the main thread.
		 */
		public static void fetchCallLogs(cz.dorvezo.libsoftphone.callback.CallLogCallback callback) {
			EngineBroadsoft.fetchCallLogs(callback);
		}
	}

	public static final class Notifications {
		/**
		 * Takes the notification the engine's foreground service shows.
		 */
		public static void update(android.app.Notification notification) {
			EngineSystem.updateNotification(notification);
		}

		public static final class Push {
			/**
			 * Handles a push: a text push goes to the app's listeners, any push wakes the accounts.
			 */
			public static void handle(Xml pushXml, boolean highPriority) {
				EngineSystem.handlePush(pushXml, highPriority);
			}

			/**
			 * Has a test push sent to the account after {@code delaySeconds}.
			 */
			public static void scheduleTest(String accountId, int delaySeconds) {
				EngineSystem.scheduleTestPush(accountId, delaySeconds);
			}
		}
	}

	public static final class Recording {
		/**
		 * Records the microphone into {@code target}, in the codec named.
		 *
		 * @return whether recording started
		 */
		public static boolean start(File target, String codec) {
			return EngineAudio.startRecording(target, codec);
		}

		public static void stop() {
			EngineAudio.stopRecording();
		}

		public static boolean isRecording() {
			return EngineAudio.isRecording();
		}
	}

	public static final class Security {
		public static final class TLS {
			public static String getAllCipherSuites() {
				return EngineSystem.tlsCipherSuites();
			}

			public static String getAllNamedEllipticCurves() {
				return EngineSystem.TLS_CURVES;
			}
		}

		public static final class SDES {
			public static String getAllCipherSuites() {
				return EngineSystem.SDES_SUITES;
			}
		}

		public static final class DTLS {
			public static String getAllCipherSuites() {
				return EngineSystem.DTLS_SRTP_PROFILES;
			}
		}

		public static final class ZRTP {
			public static void dismissSas(CallEvent call) {
				Engine.log("ZRTP SAS dismissed in call " + call.getEventId());
				Engine.calls().dismissSas(call);
			}

			public static String getCallerId(CallEvent call) {
				final EngineCalls.Record record = Engine.calls().recordOf(call);
				return record == null ? null : record.zrtpCallerId;
			}

			public static void setCallerId(CallEvent call, String callerId) {
				final EngineCalls.Record record = Engine.calls().recordOf(call);
				if (record != null)
					record.zrtpCallerId = callerId;
			}

			public static void setSasVerified(CallEvent call, boolean verified) {
				Engine.log("ZRTP SAS of call " + call.getEventId() + (verified ? " verified" : " not verified"));
				Engine.calls().setSasVerified(call, verified);
			}

			public static void toggleEnrollmentAccepted(CallEvent call) {
				Engine.log("ZRTP enrollment toggled in call " + call.getEventId());
			}
		}
	}

	public static final class Storage {
		/**
		 * The custom dial actions.
		 */
		public static final class DialAction {
			public static int getActionCount() {
				return EngineSystem.dialActions().size();
			}

			public static DialActionItem getActionItem(int index) {
				return EngineSystem.dialActions().get(index);
			}

			/**
			 * Stores the item, in place of the stored one of its id.
			 *
			 * @return whether it was stored: an item needs a name
			 */
			public static boolean saveActionItem(DialActionItem item) {
				return EngineSystem.saveDialAction(item);
			}

			/**
			 * @return the removed item, or null when there was none of that id
			 */
			public static Object deleteDialAction(String id) {
				return EngineSystem.deleteDialAction(id);
			}
		}
	}

	public static final class System {
		public static CodecInfo[] getAudioCodecs() {
			return EngineSystem.AUDIO_CODECS.clone();
		}

		public static CodecInfo[] getVideoCodecs() {
			return EngineSystem.VIDEO_CODECS.clone();
		}
	}

	public static final class Network {
		public static cz.dorvezo.libsoftphone.network.Network get() {
			return Engine.network();
		}
	}

	public static final class Log {
		/**
		 * @return the engine's log
		 */
		public static String get() {
			return Engine.logText();
		}

		public static void clear() {
			Engine.clearLog();
		}
	}

	public static final class State {
		/**
		 * @return whether the engine is shutting down; the stand-in runs until the process ends
		 */
		public static boolean isTerminating() {
			return false;
		}
	}
}
