package cz.dorvezo.libsoftphone.data;

/**
 * A codec the SDK offers: its RTP payload number and short name.
 */
public class CodecInfo {
	/**
	 * Kept as text, e.g. "96", and compared as text.
	 */
	public final String payloadNumber;
	public final String displayNameShort;

	public CodecInfo(String payloadNumber, String displayNameShort) {
		this.payloadNumber = payloadNumber;
		this.displayNameShort = displayNameShort;
	}
}
