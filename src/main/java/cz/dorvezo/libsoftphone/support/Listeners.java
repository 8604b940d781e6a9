/*
 * Fans out SDK events to app listeners kept in one holder. register adds any object carrying the
 * Any marker. Each report method walks all registered listeners, picks by runtime type those that
 * implement the matching interface, and calls its method with the same arguments. One object may
 * implement several interfaces and so receives every event of each; an object implementing none of
 * them is stored but never called.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.libsoftphone.network.Network;

import java.util.function.Consumer;

/**
 * The SDK's listeners: the app registers objects implementing any of the nested callback
 * interfaces; the SDK reports each change through the method of the same name, which calls every
 * registered listener of that kind.
 */
public class Listeners {

	/**
	 * Marker of every callback interface.
	 */
	public interface Any {
	}

	/**
	 * A listener receives the CallEvent as given; Listeners keeps no copy or state of the call
	 * itself.
	 */
	public interface OnNewCall extends Any {
		void onNewCall(CallEvent call);
	}

	public interface OnCallStateChanged extends Any {
		void onCallStateChanged(CallEvent call, Call.State state);
	}

	public interface OnMediaStatusChanged extends Any {
		void onMediaStatusChanged(CallEvent call);
	}

	public interface OnCallHoldStateChanged extends Any {
		void onCallHoldStateChanged(CallEvent call, Call.HoldStates holdStates);
	}

	public interface OnCallRepositoryChanged extends Any {
		void onCallRepositoryChanged();
	}

	public interface OnVideoFlowChanged extends Any {
		void onVideoFlowChanged(boolean incoming, boolean outgoing);
	}

	public interface OnAudioRouteChanged extends Any {
		void onAudioRouteChanged(AudioRoute route);
	}

	public interface OnRegistrationStateChanged extends Any {
		/**
		 * Reports carry the account id, so one listener can follow the registration of every
		 * account.
		 */
		void onRegistrationStateChanged(String accountId, RegistrationState state);
	}

	/**
	 * A push message the SDK has handled: a {@link cz.dorvezo.libsoftphone.data.push.CustomTextMessage}
	 * or a {@link cz.dorvezo.libsoftphone.data.push.DorvezoMessagingMessage}.
	 */
	public interface OnPushMessageArrived extends Any {
		/**
		 * The parameter is typed Object, so a listener has to check the message's class itself
		 * before using it.
		 */
		void onPushMessageArrived(Object message);
	}

	public interface OnEventsChanged extends Any {
		void onEventsChanged(ChangedEvents events, ChangedStreams streams);
	}

	public interface OnContactsChanged extends Any {
		void onContactsChanged(ContactSource source);
	}

	public interface OnContactSourceIndexChanged extends Any {
		void onContactSourceIndexChanged(ContactSource source);
	}

	/**
	 * A listener may receive Network.None as well as Wifi or Cellular.
	 */
	public interface OnNetworkChangeDetected extends Any {
		void onNetworkChangeDetected(Network network);
	}

	public interface OnSettingsChanged extends Any {
		void onSettingsChanged();
	}

	/**
	 * The line a busy lamp field watches changed its state.
	 */
	public interface OnBlfStateChanged extends Any {
		void onBlfStateChanged(String uri, BusyLampField.State state);
	}

	/**
	 * Holds listeners of every kind together; the filtering happens at dispatch, not at
	 * registration.
	 */
	private final ListenerHolder<Any> mListeners = new ListenerHolder<>();

	/**
	 * @param listener an object implementing one or more of the callback interfaces
	 * @return a disposable that unregisters it
	 */
	public Disposable register(Any listener) {
		// Accepts any marker implementer, so a single registration covers every callback interface
		// the object implements.
		return mListeners.add(listener);
	}

	/**
	 * Runs action on each registered listener that is an instance of kind, cast to it. For a
	 * listener implementing both OnNewCall and OnSettingsChanged, onNewCall and onSettingsChanged
	 * each reach it through their own call here.
	 */
	private <T extends Any> void each(Class<T> kind, Consumer<T> action) {
		mListeners.apply(listener -> {
			// isInstance also matches implementing classes and subinterfaces, so a listener whose
			// interface extends a callback interface still receives that callback.
			if (kind.isInstance(listener))
				action.accept(kind.cast(listener));
		});
	}

	public void onNewCall(CallEvent call) {
		each(OnNewCall.class, l -> l.onNewCall(call));
	}

	public void onCallStateChanged(CallEvent call, Call.State state) {
		each(OnCallStateChanged.class, l -> l.onCallStateChanged(call, state));
	}

	public void onMediaStatusChanged(CallEvent call) {
		each(OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(call));
	}

	public void onCallHoldStateChanged(CallEvent call, Call.HoldStates holdStates) {
		each(OnCallHoldStateChanged.class, l -> l.onCallHoldStateChanged(call, holdStates));
	}

	public void onCallRepositoryChanged() {
		// There are no arguments to pass, so the callback's method reference serves as the action.
		each(OnCallRepositoryChanged.class, OnCallRepositoryChanged::onCallRepositoryChanged);
	}

	public void onVideoFlowChanged(boolean incoming, boolean outgoing) {
		each(OnVideoFlowChanged.class, l -> l.onVideoFlowChanged(incoming, outgoing));
	}

	public void onAudioRouteChanged(AudioRoute route) {
		each(OnAudioRouteChanged.class, l -> l.onAudioRouteChanged(route));
	}

	public void onRegistrationStateChanged(String accountId, RegistrationState state) {
		each(OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state));
	}

	public void onPushMessageArrived(Object message) {
		each(OnPushMessageArrived.class, l -> l.onPushMessageArrived(message));
	}

	public void onEventsChanged(ChangedEvents events, ChangedStreams streams) {
		each(OnEventsChanged.class, l -> l.onEventsChanged(events, streams));
	}

	public void onContactsChanged(ContactSource source) {
		each(OnContactsChanged.class, l -> l.onContactsChanged(source));
	}

	public void onContactSourceIndexChanged(ContactSource source) {
		each(OnContactSourceIndexChanged.class, l -> l.onContactSourceIndexChanged(source));
	}

	public void onNetworkChangeDetected(Network network) {
		each(OnNetworkChangeDetected.class, l -> l.onNetworkChangeDetected(network));
	}

	public void onSettingsChanged() {
		each(OnSettingsChanged.class, OnSettingsChanged::onSettingsChanged);
	}

	public void onBlfStateChanged(String uri, BusyLampField.State state) {
		// Passes the watched line's uri and its new state unchanged to each OnBlfStateChanged
		// listener.
		each(OnBlfStateChanged.class, l -> l.onBlfStateChanged(uri, state));
	}
}
