package cz.dorvezo.libsoftphone.call;

/**
 * The kind of redirect under way.
 */
public enum RedirectType {
	/**
	 * No flow under way. canInitiateRedirect is true only for this type.
	 */
	None,
	Forward,
	BlindTransfer,
	AttendedTransfer
}
