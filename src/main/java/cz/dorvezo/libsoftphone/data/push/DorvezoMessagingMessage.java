package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

import java.util.Optional;

/**
 * A push of the messaging service; it carries a notification to show when the message asks for one.
 */
public class DorvezoMessagingMessage {
	@JNI
	private NotificationRequest notification;

	@JNI
	private DorvezoMessagingMessage() {
	}

	/**
	 * Empty when the message carries no notification.
	 */
	public Optional<NotificationRequest> getNotification() {
		return Optional.ofNullable(notification);
	}
}
