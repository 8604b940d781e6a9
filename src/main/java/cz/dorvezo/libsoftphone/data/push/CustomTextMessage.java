package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

/**
 * A push that carries a text to show.
 */
public class CustomTextMessage {
	@JNI
	private NotificationRequest notification;

	@JNI
	private CustomTextMessage() {
	}

	/**
	 * Returns the field as it is, null included, without wrapping it in Optional.
	 */
	public NotificationRequest getNotification() {
		return notification;
	}
}
