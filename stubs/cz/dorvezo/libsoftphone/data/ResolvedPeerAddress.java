// Stands in for the native SIP engine (libsoftphone): its reading of a peer's address. The
// stand-in has no numbering plans, so it resolves no country.
package cz.dorvezo.libsoftphone.data;

/**
 * A peer's address as the engine reads it: the number or user name it stands for, and the
 * country of the number.
 */
public class ResolvedPeerAddress {
	private final String mUser;

	public ResolvedPeerAddress(String address) {
		String user = address == null ? "" : address.trim();
		final int colon = user.indexOf(':');
		if (colon >= 0 && user.substring(0, colon).matches("(?i)sips?|tel"))
			user = user.substring(colon + 1);
		final int at = user.indexOf('@');
		if (at >= 0)
			user = user.substring(0, at);
		final int parameters = user.indexOf(';');
		if (parameters >= 0)
			user = user.substring(0, parameters);
		mUser = user;
	}

	/**
	 * @return the number or user name of the address, without scheme, domain and parameters
	 */
	public String get() {
		return mUser;
	}

	public String getHumanReadable() {
		return mUser;
	}

	public boolean isCountryResolved() {
		return getCountryOlympicCode() != null;
	}

	/**
	 * @return the code of the number's country, null when it is not known
	 */
	public String getCountryOlympicCode() {
		return null;
	}
}
