/*
 * Builds Android notifications through NotificationCompat.Builder and composes the text lines
 * shown for chat messages with attachments. createStatusNotification and
 * buildNotificationPointingToHomeActivity each make a fixed-shape notification with an immutable
 * content PendingIntent. buildNotificationFromArgumentList applies only the optional arguments
 * that are non-null, takes its channel from ChannelManager and gets the content intent's
 * mutability from PendingIntentNotificationCompat. buildContentStringForMessage uses the two title
 * helpers to name attachments by their shared media type. The class holds no state and every
 * member is static.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Collection of methods for creating all kinds of notifications
 */
@SuppressWarnings("WeakerAccess")
public final class NotificationFactory {
	/**
	 * Sentinel for the number argument of buildNotificationFromArgumentList: when it is passed,
	 * setNumber is skipped.
	 */
	final static int NO_COUNT = -1;

	private NotificationFactory() { }

	public static class GroupParams {
		public final String groupKey;
		public final String sortKey;
		public final boolean isGroupSummary;

		public GroupParams(String groupKey, String sortKey, boolean isGroupSummary) {
			this.groupKey = groupKey;
			this.sortKey = sortKey;
			this.isGroupSummary = isGroupSummary;
		}
	}

	/**
	 * Build a status notification to be displayed when the service runs. This notification
	 * will offer a clean way to exit the application.
	 * @param context the context
	 */
	public static Notification createStatusNotification(Context context, String text, int smallIconResId, int priority, boolean allowExit) {
		//A Softphone main activity will be launched when the user clicks on this notification
		final Intent intent = new Intent().setComponent(new ComponentName(context, "cz.dorvezo.softphone.LauncherAlias"))
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Uses a fixed channel id string instead of asking ChannelManager, so on Android 8 and
		// later a channel with this id must exist for the notification to be shown.
		final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "SDKForegroundServiceRepository");
		// Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent reuses
		// the same PendingIntent and updates its extras.
		notification.setContentIntent(
				PendingIntent.getActivity(context,
						0,
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notification.setTicker(text);
		notification.setContentTitle(text);
		notification.setSmallIcon(smallIconResId);

		notification.setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification));

		notification.setPriority(priority);

		// When allowed, adds a button that broadcasts the exit-request action to
		// NotificationBroadcastReceiver.
		if (allowExit) {
			//we add the exit action visible for the end user
			final Intent exitIntent = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context, NotificationBroadcastReceiver.class);
			notification.addAction(
					new NotificationCompat.Action(R.drawable.ic_exit,
							AndroidUtil.getResources().getString(R.string.exit), PendingIntent.getBroadcast(context,
							0,
							exitIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
		}

		return notification.build();
	}

	/**
	 * IMAGE, VIDEO and AUDIO always use a fixed localized placeholder and ignore fileName. TEXT
	 * and UNKNOWN show the file name, and fall back to a generic word only when the name is null.
	 */
	static String getSingleAttachmentTitle(final String fileName, final MediaType mediaType) {
		switch (mediaType) {
			case IMAGE:
				return AndroidUtil.getResources().getString(R.string.qd_photo);
			case VIDEO:
				return AndroidUtil.getResources().getString(R.string.single_attachment_name_placeholder_video);
			case AUDIO:
				return AndroidUtil.getResources().getString(R.string.single_attachment_name_placeholder_audio);
			case TEXT:
				return fileName == null ?
						AndroidUtil.getResources().getString(R.string.document) : fileName;
			case UNKNOWN:
			default:
				return fileName == null ?
						AndroidUtil.getResources().getString(R.string.file) : fileName;
		}
	}

	/**
	 * Plural counterpart of getSingleAttachmentTitle, shown after a count such as 3; file names
	 * play no part.
	 */
	static String getMultipleAttachmentsTitle(final MediaType mediaType) {
		switch (mediaType) {
			case IMAGE:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_photo);
			case VIDEO:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_video);
			case AUDIO:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_audio);
			case TEXT:
				return AndroidUtil.getResources().getString(R.string.documents);
			case UNKNOWN:
			default:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_file);
		}
	}

	/**
	 * Helper method for generating the notification entries in passback (notifications) message
	 */
	static List<String> buildContentStringForMessage(final String messageText, final List<EventAttachment> attachments, final boolean oneContentLine) {
		// Null and empty attachment lists are treated alike, and a null or empty message becomes
		// an empty string, so the checks below never see null.
		final boolean hasAttachments = attachments != null && !attachments.isEmpty();
		String contentString = TextUtils.isEmpty(messageText) ? "" : messageText;

		// Only one-line mode with attachments shortens the text: a 40-character message keeps its
		// first 30 characters, followed by a space and an ellipsis.
		if (oneContentLine && hasAttachments
				&& contentString.length() >= 30) {
			contentString = String.format("%s \u2026", contentString.substring(0, 30));
		}

		String attachmentsLine = "";
		MediaType type = null;
		// The shared type is the first attachment's type unless a later one differs. For example,
		// IMAGE, IMAGE gives IMAGE, while IMAGE, AUDIO gives UNKNOWN and ends the loop.
		if (hasAttachments) {
			final boolean multipleAttachments = attachments.size() > 1;
			for (EventAttachment attachment: attachments) {
				final MediaType tempType = MediaType.fromMimeType(attachment.getContentType());
				// This mechanism ensures that UNKNOWN is set when attachments are of different types
				if (type == null) {
					type = tempType;
				}
				if (tempType != type) {
					type = MediaType.UNKNOWN;
					break;
				}
			}

			// Each media type maps to its own leading symbol; UNKNOWN, which also covers mixed
			// types, gets the generic one.
			final String symbol;
			switch (type) {
				case IMAGE:
					symbol = "\ud83d\uddbc";
					break;
				case VIDEO:
					symbol = "\ud83c\udf9e";
					break;
				case AUDIO:
					symbol = "\ud83c\udfb5";
					break;
				case TEXT:
					symbol = "\ud83d\udcc4";
					break;
				case UNKNOWN:
				default:
					symbol = "\ud83d\udcce";
					break;
			}

			// Several attachments produce symbol, count and plural title. A single attachment
			// passes its original file name to getSingleAttachmentTitle.
			if (multipleAttachments) {
				final String additionString = getMultipleAttachmentsTitle(type);
				attachmentsLine = String.format("%s %s %s", symbol, attachments.size(), additionString);
			} else {
				final String additionString = getSingleAttachmentTitle(attachments.get(0).getOriginalFilename(), type);
				attachmentsLine = String.format("%s %s", symbol, additionString);
			}
		}

		final List<String> contentStringList = new ArrayList<>();
		// One-line mode always returns exactly one entry: the text and the attachment summary
		// joined by a space. That entry is empty when there is neither. Otherwise the list holds
		// zero, one or two entries, with the text first.
		if (oneContentLine) {
			if (!TextUtils.isEmpty(contentString)) {
				attachmentsLine = String.format("%s %s", contentString, attachmentsLine);
			}
			contentStringList.add(attachmentsLine);
		} else {
			if (!contentString.isEmpty()) {
				contentStringList.add(contentString);
			}
			if (hasAttachments) {
				contentStringList.add(attachmentsLine);
			}
		}
		return contentStringList;
	}

	/**
	 * Source-only IntDef, so lint can check that the defaults argument is one of the
	 * Notification.DEFAULT_* constants.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = { Notification.DEFAULT_LIGHTS, Notification.DEFAULT_VIBRATE, Notification.DEFAULT_SOUND, Notification.DEFAULT_ALL })
	public @interface Defaults { }

	/**
	 * Build a notification which just opens home activity on tap.
	 */
	public static Notification buildNotificationPointingToHomeActivity(
			Context context,
			ChannelManager channelManager,
			String contentText,
			int smallIconResId) {
		// Opens HomeActivity directly and posts on the channel that ChannelManager assigns to the
		// message intent.
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationCompat.Builder notification =
				new NotificationCompat.Builder(context, channelManager.getChannelIdFor(SoftphoneChannelIntent.Message));
		notification.setSmallIcon(smallIconResId);
		notification.setContentText(contentText);
		notification.setContentIntent(PendingIntent.getActivity(context,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		return notification.build();
	}

	/**
	 * Build a notification from the argument list
	 */
	static Notification buildNotificationFromArgumentList(
			ChannelManager channelManager,
			NotificationIntentFactory.Intents intents,
			String contentTitle,
			String text,
			String ticker,
			NotificationCompat.Style style,
			List<NotificationCompat.Action> actions,
			@Defaults int defaults,
			Uri sound,
			Bitmap largeIcon,
			int smallIconResId,
			boolean ongoing,
			boolean alert,
			int priority,
			String category,
			ChannelIntent channelIntent,
			int number,
			GroupParams groupParams,
			String personUri) {
		// The application context from AndroidUtil serves both the builder and the PendingIntent,
		// since no Context is passed in.
		Context context = AndroidUtil.getContext();
		final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelManager.getChannelIdFor(channelIntent));
		notification
				.setSmallIcon(smallIconResId)
				.setPriority(priority);

		if (intents != null) {
			// The content intent is made mutable only when some action carries a RemoteInput;
			// otherwise it is immutable.
			Optional.ofNullable(intents.contentIntent).ifPresent(i ->
				notification.setContentIntent(PendingIntent.getActivity(context,
						0,
						i,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentNotificationCompat.getMutabilityFlag(actions))));
			// The full-screen and delete intents are passed through as given, because the caller
			// has already wrapped them as PendingIntents.
			notification.setFullScreenIntent(intents.fullscreenIntent, true)
					.setDeleteIntent(intents.deleteIntent);
		}
		if (ticker != null) {
			notification.setTicker(ticker);
		}
		if (largeIcon != null) {
			notification.setLargeIcon(largeIcon);
		}
		if (contentTitle != null) {
			notification.setContentTitle(contentTitle);
		}
		if (personUri != null) {
			notification.addPerson(personUri);
		}
		if (text != null) {
			notification.setContentText(text);
		}
		if (style != null) {
			notification.setStyle(style);
		}
		if (category != null) {
			notification.setCategory(category);
		}
		if (number != NO_COUNT) {
			notification.setNumber(number);
		}
		// Together with the ongoing check below, exactly one behavior applies: the notification is
		// either dismissed on tap or pinned as ongoing.
		if (!ongoing) {
			notification.setAutoCancel(true);
		}
		// alert only when the notification is shown, not when it is updated
		notification.setOnlyAlertOnce(!alert);
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				notification.addAction(action);
			}
		}
		if (groupParams != null) {
			notification
					.setGroup(groupParams.groupKey)
					.setSortKey(groupParams.sortKey)
					.setGroupSummary(groupParams.isGroupSummary);
		}

		if (ongoing) {
			notification.setOngoing(true);
		}

		// A custom sound also masks out DEFAULT_SOUND. For example, DEFAULT_ALL keeps only its
		// lights and vibrate bits, so the default sound does not override the given one.
		if (sound != null) {
			notification.setSound(sound);
			// Removing default sound
			defaults &= ~Notification.DEFAULT_SOUND;
			// Clearing the vibration pattern
			notification.setVibrate(null);
		}

		// This must run after the sound block so that the masked value is the one applied.
		notification.setDefaults(defaults);

		return notification.build();
	}
}
