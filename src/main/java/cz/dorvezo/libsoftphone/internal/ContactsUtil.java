package cz.dorvezo.libsoftphone.internal;

import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;

import java.util.Arrays;

/**
 * The contact sources of the SDK and the logins of those that need one.
 */
public final class ContactsUtil {

	private ContactsUtil() {
	}

	/**
	 * @return the address book's URI of the contact of that id
	 */
	public static String getLookupUri(String contactId) {
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId).toString();
	}

	public static boolean isContactSourceConfigured(ContactSource source) {
		// This builds a list on each call and compares sources with equals.
		return Arrays.asList(Instance.Contacts.getSources()).contains(source);
	}

	public static LoginState getLoginState(ContactSource source) {
		return Engine.contacts().loginState(source);
	}

	public static void logOut(ContactSource source) {
		Engine.contacts().logOut(source);
	}
}
