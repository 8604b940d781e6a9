/*
 * Fetches the current Firebase token asynchronously. On success it stores the token as the private
 * setting push/token, then asks the SDK to update all registrations so they pick up the token.
 */
package cz.dorvezo.softphone.push;

import com.google.firebase.messaging.FirebaseMessaging;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/**
 * Registers the Firebase Cloud Messaging token with the SDK, which registers the accounts with it.
 */
public class FirebasePushHandler implements PushHandler {

	private static final Log LOG = new Log(FirebasePushHandler.class);

	@Override
	public void register() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			// On failure nothing is stored and the registrations are left as they were.
			if (!task.isSuccessful()) {
				LOG.warning("Failed to get the push token: %s", task.getException());
				return;
			}
			LOG.info("Registering the push token");
			Instance.Settings.setPrivateValue("push", "token", task.getResult());
			Instance.Registration.updateAll();
		});
	}
}
