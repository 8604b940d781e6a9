package cz.dorvezo.libsoftphone.internal.location;

/**
 * What the location is shared for.
 */
public enum LocationUseCase {
	/**
	 * An empty set in onStateChanged means sharing for neither use case.
	 */
	Call,
	Registration
}
