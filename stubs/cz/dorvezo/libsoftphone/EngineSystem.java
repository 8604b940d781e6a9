// Stands in for the native SIP engine (libsoftphone): its service notification, push handling,
// security and codec capabilities, and the custom dial actions it stores.
package cz.dorvezo.libsoftphone;

import android.app.Notification;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.push.CustomTextMessage;
import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.data.push.NotificationRequestPriority;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

final class EngineSystem {
	static final String TLS_CURVES = "x25519,secp256r1,secp384r1,secp521r1";
	static final String SDES_SUITES = "AES_CM_128_HMAC_SHA1_80,AES_CM_128_HMAC_SHA1_32,AES_256_CM_HMAC_SHA1_80,AES_256_CM_HMAC_SHA1_32";
	static final String DTLS_SRTP_PROFILES = "SRTP_AES128_CM_SHA1_80,SRTP_AES128_CM_SHA1_32,SRTP_AEAD_AES_128_GCM,SRTP_AEAD_AES_256_GCM";
	static final CodecInfo[] AUDIO_CODECS = {
			new CodecInfo("0", "PCMU"), new CodecInfo("8", "PCMA"), new CodecInfo("9", "G722"), new CodecInfo("111", "Opus")};
	static final CodecInfo[] VIDEO_CODECS = {new CodecInfo("96", "H264"), new CodecInfo("97", "VP8")};

	private static final List<DialActionItem> sDialActions = new ArrayList<>();

	private EngineSystem() {
	}

	/**
	 * @return the cipher suites of the platform's TLS
	 */
	static String tlsCipherSuites() {
		try {
			return String.join(",", SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
		} catch (java.security.NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Shows the notification in the engine's foreground service (libsoftphone's PrivilegedManager).
	 */
	static void updateNotification(Notification notification) {
		try {
			final Object manager = Class.forName("cz.dorvezo.libsoftphone.internal.process.PrivilegedManager")
					.getMethod("getInstance").invoke(null);
			manager.getClass().getMethod("setNotification", Notification.class).invoke(manager, notification);
		} catch (ReflectiveOperationException | LinkageError e) {
			Engine.log("No privileged service to show the notification: " + e);
		}
	}

	// ---- push

	/**
	 * A push wakes the accounts up to register; one that carries a {@code message} is a text to
	 * show, which goes to the app's listeners.
	 */
	static void handlePush(Xml push, boolean highPriority) {
		Engine.log("Push " + push);
		final String message = push.getChildValue("message");
		if (message != null && !message.isEmpty()) {
			final Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("title", push.getChildValue("title"));
			fields.put("message", message);
			fields.put("from", push.getChildValue("from"));
			fields.put("priority", highPriority ? NotificationRequestPriority.High : NotificationRequestPriority.Normal);
			final CustomTextMessage text = create(CustomTextMessage.class, Map.<String, Object>of("notification", create(NotificationRequest.class, fields)));
			Engine.fire(listeners -> listeners.onPushMessageArrived(text));
		}
		Engine.accounts().registerAll();
	}

	static void scheduleTestPush(String accountId, int delaySeconds) {
		final Map<String, String> data = new LinkedHashMap<>();
		data.put("selector", accountId);
		data.put("title", "Push test");
		data.put("message", "The test push for " + accountId + " arrived");
		new android.os.Handler(android.os.Looper.getMainLooper())
				.postDelayed(() -> handlePush(Xml.toXml("pushData", data), true), delaySeconds * 1000L);
	}

	/**
	 * Makes an object of a class whose fields the native side fills, as JNI does.
	 */
	private static <T> T create(Class<T> type, Map<String, Object> fields) {
		try {
			final Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			final T object = constructor.newInstance();
			for (Map.Entry<String, Object> entry : fields.entrySet()) {
				final Field field = type.getDeclaredField(entry.getKey());
				field.setAccessible(true);
				field.set(object, entry.getValue());
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- custom dial actions

	/**
	 * Forgets what the engine held, when it starts again.
	 */
	static void clear() {
		sDialActions.clear();
	}

	static List<DialActionItem> dialActions() {
		return sDialActions;
	}

	static boolean saveDialAction(DialActionItem item) {
		if (item.getDisplayName().isEmpty())
			return false;
		for (int i = 0; i < sDialActions.size(); i++) {
			if (sDialActions.get(i).getId().equals(item.getId())) {
				sDialActions.set(i, item.clone());
				return true;
			}
		}
		sDialActions.add(item.clone());
		return true;
	}

	static DialActionItem deleteDialAction(String id) {
		for (int i = 0; i < sDialActions.size(); i++)
			if (sDialActions.get(i).getId().equals(id))
				return sDialActions.remove(i);
		return null;
	}
}
