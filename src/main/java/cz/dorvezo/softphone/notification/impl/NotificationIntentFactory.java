package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;

import java.util.Objects;
import java.util.UUID;

/**
 * Collection of methods for creating notification intents
 */
@SuppressWarnings("WeakerAccess")
public final class NotificationIntentFactory {
	// the screens the notifications lead to
	static final String HOME_ACTIVITY = "cz.dorvezo.softphone.app.HomeActivity";
	static final String CALL_ACTIVITY = "cz.dorvezo.softphone.call.CallActivity";
	static final String MESSAGE_DETAIL_ACTIVITY = "cz.dorvezo.softphone.message.MessageDetailActivity";
	static final String MEETING_ACTIVITY = "cz.dorvezo.softphone.chime.MeetingActivity";

	private NotificationIntentFactory() {
	}

	/**
	 * Creates an intent for conversation page.
	 *
	 * @param forceNativeMessaging - if true opens the message detail activity instead of the home activity.
	 * @return intent for new conversation page or opening app
	 */
	public static Intent getConversationIntent(Context context, boolean forceNativeMessaging) {
		return NotificationIntentFactory.getIntentForActivity(context,
				forceNativeMessaging ? MESSAGE_DETAIL_ACTIVITY : HOME_ACTIVITY,
				"cz.dorvezo.softphone.MESSAGE");
	}

	/**
	 * Creates an intent for conversation page. A random action suffix is used if the transport URI of the call event is empty.
	 * @return intent for new conversation page or opening app
	 */
	public static Intent getConversationIntent(Context context, final CallEvent callEvent) {
		final StreamParty streamParty = Objects.requireNonNull(callEvent.getRemoteUser()).toStreamParty();
		final Intent builder = getIntentForActivity(context, MESSAGE_DETAIL_ACTIVITY, null).putExtra("uri", streamParty.getCurrentTransportUri());
		return getConversationIntent(context, builder, streamParty.getCurrentTransportUri());
	}

	/**
	 * Creates an intent for conversation page. A random action suffix is used if the stream key of the notification group is empty.
	 * @return intent for new conversation page or opening app
	 */
	public static Intent getConversationIntent(Context context, final NotificationGroup notificationGroup) {
		final Intent builder = getIntentForActivity(context, MESSAGE_DETAIL_ACTIVITY, null).putExtra("streamKey", notificationGroup.getStreamKey());
		return getConversationIntent(context, builder, notificationGroup.getStreamKey());
	}

	private static Intent getConversationIntent(final Context context, final Intent builder, final String streamKey) {
		return builder.putExtra("showKeyboard", true)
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
		return getIntentForActivity(context, HOME_ACTIVITY, "cz.dorvezo.softphone.ROUTER_PHONE")
				.putExtra("cz.dorvezo.softphone.ROUTER_PHONE", new Parcelable[]{TelecomNumber.parse(number), DialAction.VOICE_CALL});
	}

	/**
	 * Creates a general intent for given activity, and makes it a new task.
	 *
	 * @param context   application context
	 * @param cls       activity class name
	 * @param namespace action to set, if not empty
	 * @return set intent
	 */
	public static Intent getIntentForActivity(Context context, String cls, String namespace) {
		Intent i = new Intent().setClassName(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!TextUtils.isEmpty(namespace)) {
			i.setAction(namespace);
		}
		return i;
	}

	/**
	 * Creates an intent showing the call screen.
	 */
	public static Intent getCallActivityIntent(Context context) {
		return getIntentForActivity(context, CALL_ACTIVITY, Intent.ACTION_MAIN);
	}

	/**
	 * Creates an intent showing the call screen that answers the call, with video or without.
	 */
	public static Intent getIntentForAnswerCall(Context context, long eventId, boolean video) {
		return getIntentForActivity(context, CALL_ACTIVITY, "cz.dorvezo.softphone.ANSWER_CALL")
				.putExtra("eventId", eventId)
				.putExtra("video", video);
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
