package cz.dorvezo.softphone.contact.auth;

import android.net.Uri;

/**
 * Reads the address a contact source's sign-in page loads: where it sends the browser back to, and
 * the authorization code it grants.
 */
public interface SourceAuthParser {
	boolean hasRedirectUri();

	boolean hasAuthorizationCode();

	/**
	 * The address as loaded; the other methods read parts of it.
	 */
	Uri getUri();

	Uri getRedirectUri();

	String getAuthorizationCode();
}
