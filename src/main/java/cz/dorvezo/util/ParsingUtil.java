package cz.dorvezo.util;

import android.net.Uri;

/**
 * URI helpers for the links the app handles.
 */
public final class ParsingUtil {
	private ParsingUtil() { }

	/**
	 * Turns an opaque URI ({@code tel:123}) into the hierarchical form of RFC 2396
	 * ({@code tel://123}), so that its authority, user info and host can be read.
	 * A hierarchical URI comes back as it is, and so does one whose text before the colon is no
	 * scheme ({@code //host:port/path}, an address without its scheme).
	 */
	public static Uri convertToRFC2396(Uri uri) {
		// An opaque URI always has a scheme, so getScheme is not null here. Text before the colon
		// that starts with a digit is no scheme.
		if (uri == null || !uri.isOpaque() || !uri.getScheme().matches("[A-Za-z][A-Za-z0-9+.-]*"))
			return uri;
		final StringBuilder text = new StringBuilder()
				.append(uri.getScheme())
				.append("://")
				.append(uri.getEncodedSchemeSpecificPart());
		// The fragment is not part of the scheme-specific part, so it has to be added back
		// separately.
		if (uri.getEncodedFragment() != null)
			text.append('#').append(uri.getEncodedFragment());
		return Uri.parse(text.toString());
	}
}
