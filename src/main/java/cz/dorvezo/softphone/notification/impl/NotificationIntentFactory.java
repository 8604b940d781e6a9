package cz.dorvezo.softphone.notification.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;

import java.util.Objects;
import java.util.UUID;

/**
 * Collection of methods for creating notification intents
 */
@SuppressWarnings("WeakerAccess")
public final class NotificationIntentFactory {
	private NotificationIntentFactory() {
	}

	/**
	 * Creates an intent for conversation page.
	 *
	 * @param forceNativeMessaging - if true opens the message detail activity instead of the home activity.
	 * @return intent for new conversation page or opening app
	 */
	public static Intent getConversationIntent(Context context, boolean forceNativeMessaging) {
		// The action is fixed, so every intent from this method compares equal per activity class.
		return NotificationIntentFactory.getIntentForActivity(context,
				forceNativeMessaging ? MessageDetailActivity.class : HomeActivity.class,
				"cz.dorvezo.softphone.MESSAGE");
	}

	/**
	 * Creates an intent for conversation page. A random action suffix is used if the transport URI of the call event is empty.
	 * @return intent for new conversation page or opening app
	 */
	public static Intent getConversationIntent(Context context, final CallEvent callEvent) {
		// Throws NullPointerException when the call event has no remote user.
		final StreamParty streamParty = Objects.requireNonNull(callEvent.getRemoteUser()).toStreamParty();
		final MessageDetailActivity.Contract.IntentBuilder builder = MessageDetailActivity.Contract.displayConversation(streamParty);
		return getConversationIntent(context, builder, streamParty.getCurrentTransportUri());
	}

	/**
	 * Creates an intent for conversation page. A random action suffix is used if the stream key of the notification group is empty.
	 * @return intent for new conversation page or opening app
	 */
	public static Intent getConversationIntent(Context context, final NotificationGroup notificationGroup) {
		final MessageDetailActivity.Contract.IntentBuilder builder = MessageDetailActivity.Contract.displayConversation(notificationGroup.getStreamKey());
		return getConversationIntent(context, builder, notificationGroup.getStreamKey());
	}

	private static Intent getConversationIntent(final Context context, final MessageDetailActivity.Contract.IntentBuilder builder, final String streamKey) {
		// Intent equality ignores extras, so the stream key is appended to the action to give each
		// conversation its own PendingIntent. For example, key "abc" gives the action
		// "cz.dorvezo.softphone.MESSAGEabc". An empty key gets a random UUID, so it never matches
		// an earlier intent.
		return builder.showKeyBoard().build(context)
				.setAction("cz.dorvezo.softphone.MESSAGE" + (
						TextUtils.isEmpty(streamKey)
						? UUID.randomUUID().toString()
						: streamKey))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Creates an intent for calling number.
	 *
	 * @param number  callable number
	 * @return intent for calling to number
	 */
	public static Intent getCallBackIntent(Context context, String number) {
		// The extra is a two-element Parcelable array, number first and dial action second, stored
		// under the same string as the action.
		return getIntentForActivity(context, HomeActivity.class, "cz.dorvezo.softphone.ROUTER_PHONE")
				.putExtra("cz.dorvezo.softphone.ROUTER_PHONE", new Parcelable[]{TelecomNumber.parse(number), DialAction.VOICE_CALL});
	}

	/**
	 * Creates a general intent for given activity, and makes it a new task.
	 *
	 * @param context   application context
	 * @param cls       activity class
	 * @param namespace action to set, if not empty
	 * @return set intent
	 */
	public static Intent getIntentForActivity(Context context, Class<? extends Activity> cls, String namespace) {
		// NEW_TASK is required because these intents start activities from outside an activity
		// context. A null or empty namespace leaves the action unset.
		Intent i = new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!TextUtils.isEmpty(namespace)) {
			i.setAction(namespace);
		}
		return i;
	}

	/**
	 * Creates notification title from call
	 *
	 * @param callEvent call event to build the title from
	 * @return notification title
	 */
	public static String getCallNotificationTitle(CallEvent callEvent) {
		return MessageUtil.getEventAddress(callEvent);
	}

	/**
	 * The content intent is a plain Intent, wrapped into a PendingIntent by the builder code; any
	 * field may be null.
	 */
	public static class Intents {
		public final Intent contentIntent;
		public final PendingIntent fullscreenIntent;
		public final PendingIntent deleteIntent;

		public Intents(Intent content, PendingIntent fullscreen, PendingIntent delete) {
			contentIntent = content;
			fullscreenIntent = fullscreen;
			deleteIntent = delete;
		}
	}
}
