package cz.dorvezo.ali;

/**
 * The address of a call's peer as a plain number or user name: a SIP or tel URI without its
 * scheme, parameters and domain ({@code sip:+42012345@example.com;user=phone} is {@code +42012345}).
 */
public final class PeerAddress {
	private final String mUri;

	public PeerAddress(String uri) {
		mUri = uri;
	}

	/**
	 * @return the user part, or null when there is no address
	 */
	public String get() {
		// Only a sip, sips or tel scheme is cut, in any letter case; any other text before a colon
		// is kept as part of the address.
		if (mUri == null)
			return null;
		String address = mUri.trim();
		final int colon = address.indexOf(':');
		if (colon >= 0 && address.substring(0, colon).matches("(?i)sips?|tel"))
			address = address.substring(colon + 1);
		final int parameters = address.indexOf(';');
		if (parameters >= 0)
			address = address.substring(0, parameters);
		final int at = address.indexOf('@');
		if (at >= 0)
			address = address.substring(0, at);
		return address;
	}
}
