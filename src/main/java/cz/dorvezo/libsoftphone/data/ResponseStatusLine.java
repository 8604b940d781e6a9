package cz.dorvezo.libsoftphone.data;

/**
 * The status line of a SIP response, e.g. code "404" and phrase "Not Found".
 */
public class ResponseStatusLine {
	/**
	 * Kept as text, e.g. "404", not parsed.
	 */
	public final String code;
	public final String phrase;

	public ResponseStatusLine(String code, String phrase) {
		this.code = code;
		this.phrase = phrase;
	}
}
