package cz.dorvezo.libsoftphone.internal.service;

/**
 * How {@link ElevationStateManager} treats the elevation when the system killed the process.
 */
public interface ElevationStrategy {

	/**
	 * The elevation ends with the process.
	 */
	class Default implements ElevationStrategy {
	}

	/**
	 * The elevation is taken again when the phone-call service is restarted after the process was
	 * killed; {@code onRestored} hears when it is.
	 */
	class Sticky implements ElevationStrategy {
		private final Runnable mOnRestored;

		/**
		 * onRestored must not be null, or notifyElevationRestored throws.
		 */
		public Sticky(Runnable onRestored) {
			mOnRestored = onRestored;
		}

		/**
		 * The callback runs on the caller's thread.
		 */
		public void notifyElevationRestored() {
			mOnRestored.run();
		}
	}
}
