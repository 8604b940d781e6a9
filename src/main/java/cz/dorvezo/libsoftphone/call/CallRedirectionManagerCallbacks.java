package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * What the SDK asks the redirection manager when the app places a call.
 */
public interface CallRedirectionManagerCallbacks extends SDKServices.Service {

	/**
	 * The app places {@code call}: a redirect waiting for its target takes it.
	 *
	 * @return whether the redirect took the number, so that no call is to be placed
	 */
	boolean onOutgoingCall(CallEvent call);
}
