package cz.dorvezo.libsoftphone.call;

import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Places cellular calls through the system's telecom service.
 */
public interface GSMCallsService extends SDKServices.Service {

	/**
	 * A cellular call to place.
	 */
	class GSMCall {
		public final Uri mUri;
		public final PhoneAccountHandle mPhoneAccountHandle;
		/** whether the app's call redirection service lets the call pass */
		public final boolean mIgnoreRedirection;

		/**
		 * Private, so calls are made only through Builder.
		 */
		private GSMCall(Uri uri, PhoneAccountHandle phoneAccountHandle, boolean ignoreRedirection) {
			mUri = uri;
			mPhoneAccountHandle = phoneAccountHandle;
			mIgnoreRedirection = ignoreRedirection;
		}

		/**
		 * Only the number is required. Without the other setters the account handle stays null and
		 * redirection is not ignored.
		 */
		public static class Builder {
			private final Uri mUri;
			private PhoneAccountHandle mPhoneAccountHandle;
			private boolean mIgnoreRedirection;

			public Builder(Uri uri) {
				mUri = uri;
			}

			public Builder withAccount(PhoneAccountHandle phoneAccountHandle) {
				mPhoneAccountHandle = phoneAccountHandle;
				return this;
			}

			public Builder shouldIgnoreRedirection(boolean ignoreRedirection) {
				mIgnoreRedirection = ignoreRedirection;
				return this;
			}

			/**
			 * Each build takes the builder's values at that moment, so one builder can yield
			 * several calls.
			 */
			public GSMCall build() {
				return new GSMCall(mUri, mPhoneAccountHandle, mIgnoreRedirection);
			}
		}
	}

	void placeCall(GSMCall call);

	/**
	 * @return whether the call to the number was placed by this service and must pass the
	 * redirection service untouched
	 */
	boolean checkInIgnoreRedirection(CallRedirectionService service, Uri phoneNumberUri);
}
