/*
 * Forwards Firebase callbacks to the PushService fetched from Embryo. Each received message goes
 * to handlePush, and a new token only triggers register; the token argument itself is not passed
 * on.
 */
package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.push.PushService;
import cz.dorvezo.startup.Embryo;

/**
 * Receives the pushes and the new push tokens of Firebase Cloud Messaging.
 */
public class SoftphoneFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
		Embryo.getService(PushService.class).handlePush(message);
	}

	@Override
	public void onNewToken(@NonNull String token) {
		Embryo.getService(PushService.class).register();
	}
}
