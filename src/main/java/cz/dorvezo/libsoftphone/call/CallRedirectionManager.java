package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Forwards incoming calls and transfers established ones: the app chooses the call to redirect
 * (the source), then the target: a number the user dials, or another call.
 */
public interface CallRedirectionManager extends SDKServices.Service {

	interface OnStateChangedCallback {
		void onStateChanged(RedirectType type, RedirectState state);
	}

	/**
	 * Disposing the result stops the callbacks.
	 */
	Disposable registerOnStateChangedCallback(OnStateChangedCallback callback);

	/**
	 * @return whether no redirect is under way, so that one can start
	 */
	boolean canInitiateRedirect();

	/**
	 * Reflects the call's state at the moment of asking, so ask again after it changes.
	 */
	RedirectCapabilities getRedirectCapabilities(CallEvent call);

	RedirectType getCurrentRedirectFlow();

	RedirectState getState();

	/**
	 * The incoming call goes to the number the user dials next.
	 */
	void setForwardingSource(CallEvent call);

	/**
	 * The established call goes to the number the user dials next.
	 */
	void setBlindTransferSource(CallEvent call);

	/**
	 * The established call is to be connected with the call the user places or picks next.
	 */
	void setAttendedTransferSource(CallEvent call);

	boolean isAttendedTransferSource(CallEvent call);

	boolean isAttendedTransferTarget(CallEvent call);

	/**
	 * Connects the source of the attended transfer with its target.
	 */
	void performAttendedTransfer();

	/**
	 * Works on any two calls without a source set beforehand, and ends the redirect whether or not
	 * it succeeds.
	 */
	void performAttendedTransferBetween(CallEvent source, CallEvent target);

	/**
	 * Drops the source and target and returns to no redirect. The calls themselves are left alone.
	 */
	void cancelRedirect();
}
