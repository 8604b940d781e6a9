/*
 * App-wide helpers that hand work to the platform: toggling the app's components, opening links
 * and the app's settings page, setting text in the app's font, naming remote users, detecting
 * emulators and screen readers, inserting a contact, and sharing a file through the system
 * chooser. Most of them reach the platform through the application context from AndroidUtil. When
 * no app handles a link or a share, or the contact write fails, the failure is logged rather than
 * thrown. A share is described by a ShareFileRequest, which is built step by step through its
 * Builder and read once by shareFile.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide helpers: components, links, sharing, contacts, accessibility.
 */
public final class Util {
	private static final Log LOG = new Log(Util.class);

	private Util() { }

	/**
	 * Enables or disables a component of the app (an activity alias, say) by its class name.
	 */
	public static void enableComponent(String className, boolean enabled) {
		final Context context = AndroidUtil.getContext();
		// DONT_KILL_APP keeps the app's process running while the component's state changes.
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, className),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * @return whether the device has a WebView implementation to show pages with
	 */
	public static boolean isWebViewAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
	}

	public static void openUrl(Context context, String url) {
		openUrl(context, Uri.parse(url));
	}

	/**
	 * Opens the link in the app that handles it.
	 */
	public static void openUrl(Context context, Uri uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// A context that is not an activity has no task to start into, so it needs the new-task
		// flag, and the start fails without it.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A link that no app handles, such as one with an unknown scheme, is only logged, and
			// the caller gets no signal.
			LOG.warning("No app opens %s", uri);
		}
	}

	/**
	 * Opens the system settings page of this app.
	 */
	public static void showAppSettings() {
		final Context context = AndroidUtil.getContext();
		// The application context is not an activity, so the new-task flag is added here too. The
		// package URI makes the settings page open on this app's details.
		context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * @return the end user licence agreement (HTML) as the theme has it
	 */
	public static String getEulaFromTheme() {
		return Theme.getString("@eula");
	}

	/**
	 * @return the text set in the app's font
	 */
	public static SpannableString getFontSpannableString(String text) {
		if (text == null)
			return null;
		// The font is null until the font service is ready, and the text then comes back as a
		// SpannableString without a span.
		final Typeface font = ViewUtil.getDefaultFont();
		final SpannableString spannable = new SpannableString(text);
		if (font != null)
			spannable.setSpan(new TypefaceSpanCompat(font), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * @return the user's display name, or the address when there is none
	 */
	public static String getUserName(RemoteUser user) {
		if (user == null)
			return null;
		// A display name that is null or "" falls back to the transport URI.
		return TextUtils.isEmpty(user.getDisplayName()) ? user.getTransportUri() : user.getDisplayName();
	}

	/**
	 * @return whether the app runs on an emulator
	 */
	public static boolean isEmulator() {
		// Each test matches a trait of the standard emulator builds. Any single match is enough.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE);
	}

	/**
	 * @return whether a screen reader (explore by touch) is on
	 */
	public static boolean isTalkBackEnabled() {
		final AccessibilityManager manager = AndroidUtil.getSystemService(AccessibilityManager.class);
		// Touch exploration is checked on top of isEnabled, so an accessibility service that does
		// not explore by touch does not count.
		return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
	}

	/**
	 * Adds a contact to the address book through which calls go out via the call-through number.
	 */
	public static void createCallThroughContact(String title, String number, String description) {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		// With a null account type and name, the raw contact is a local one and is tied to no sync
		// account.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null)
				.build());
		// Back reference 0 takes the id returned by the first operation. Each data row must
		// therefore follow the raw contact insert within the same batch.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title)
				.build());
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
				.build());
		// A null or empty description leaves the note row out, so the batch has three operations.
		if (!TextUtils.isEmpty(description)) {
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, description)
					.build());
		}
		try {
			// Any exception from the batch, such as a SecurityException when the contacts
			// permission is missing, is only logged.
			AndroidUtil.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			LOG.error("Failed to create the call-through contact: %s", e);
		}
	}

	/**
	 * Lets the user pick an app to send the file (or text) with.
	 */
	public static void shareFile(Activity activity, ShareFileRequest request) {
		final Intent send = new Intent(Intent.ACTION_SEND).setType(request.mMimeType);
		if (request.mUri != null) {
			send.putExtra(Intent.EXTRA_STREAM, request.mUri);
			// The read grant lets the app the user picks open a content URI it could not read
			// otherwise.
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (request.mSubject != null)
			send.putExtra(Intent.EXTRA_SUBJECT, request.mSubject);
		if (request.mExtra != null)
			send.putExtra(Intent.EXTRA_TEXT, request.mExtra);
		// EXTRA_EMAIL takes a string array, so the list is copied into one.
		if (!request.mEmails.isEmpty())
			send.putExtra(Intent.EXTRA_EMAIL, request.mEmails.toArray(new String[0]));

		final Intent chooser = Intent.createChooser(send, request.mTitle);
		// Initial intents are shown before the apps that match the send intent.
		if (!request.mIntents.isEmpty())
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, request.mIntents.toArray(new Parcelable[0]));
		try {
			activity.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			LOG.warning("No app to share %s with", request.mMimeType);
		}
	}

	/**
	 * What {@link #shareFile} shares.
	 */
	public static final class ShareFileRequest {
		private final Uri mUri;
		/**
		 * May be null; createChooser accepts a null title.
		 */
		private final String mTitle;
		private final String mMimeType;
		private final String mSubject;
		private final String mExtra;
		private final List<String> mEmails;
		private final List<Intent> mIntents;

		private ShareFileRequest(Builder builder) {
			mUri = builder.mUri;
			mTitle = builder.mTitle;
			mMimeType = builder.mMimeType;
			mSubject = builder.mSubject;
			mExtra = builder.mExtra;
			// The request holds the builder's own lists. A later setEmails or setIntents gives the
			// builder new lists, so a request that is already built does not change.
			mEmails = builder.mEmails;
			mIntents = builder.mIntents;
		}

		public static final class Builder {
			private Uri mUri;
			private String mTitle;
			private String mMimeType = "*/*";
			private String mSubject;
			private String mExtra;
			private List<String> mEmails = new ArrayList<>();
			private List<Intent> mIntents = new ArrayList<>();

			public Builder setUri(Uri uri) {
				mUri = uri;
				return this;
			}

			/** Title of the app chooser. */
			public Builder setTitle(String title) {
				mTitle = title;
				return this;
			}

			public Builder setMimeType(String mimeType) {
				mMimeType = mimeType;
				return this;
			}

			public Builder setSubject(String subject) {
				mSubject = subject;
				return this;
			}

			/** Text sent along. */
			public Builder setExtra(String extra) {
				mExtra = extra;
				return this;
			}

			/** Recipients, for mail apps. */
			public Builder setEmails(List<String> emails) {
				// The list passed in is copied, so later changes to it do not reach the request.
				mEmails = new ArrayList<>(emails);
				return this;
			}

			/** Extra choices put first in the chooser. */
			public Builder setIntents(List<? extends Intent> intents) {
				mIntents = new ArrayList<>(intents);
				return this;
			}

			public ShareFileRequest build() {
				return new ShareFileRequest(this);
			}
		}
	}
}
