package cz.dorvezo.libsoftphone.internal;

/**
 * The kind of a file, by the top-level type of its MIME type.
 */
public enum MediaType {
	IMAGE,
	VIDEO,
	AUDIO,
	TEXT,
	APPLICATION,
	UNKNOWN;

	public static MediaType fromMimeType(String mimeType) {
		if (mimeType == null)
			return UNKNOWN;
		final int slash = mimeType.indexOf('/');
		// This uses the text before the first slash, trimmed and upper-cased. For example, "
		// Video/mp4" gives VIDEO, while "font/ttf" or "" gives UNKNOWN.
		final String type = (slash < 0 ? mimeType : mimeType.substring(0, slash)).trim().toUpperCase(java.util.Locale.ROOT);
		for (MediaType mediaType : values())
			if (mediaType.name().equals(type))
				return mediaType;
		return UNKNOWN;
	}
}
