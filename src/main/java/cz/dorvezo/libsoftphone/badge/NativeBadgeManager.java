package cz.dorvezo.libsoftphone.badge;

import cz.dorvezo.ali.JNI;

public final class NativeBadgeManager {

	private NativeBadgeManager() {
	}

	/**
	 * A badge address in the form the native side takes.
	 */
	public static class NativeBadgeAddress {
		@JNI
		public final String value;

		/**
		 * Private, so instances come only from fromBadgeAddress, which copies the address's value.
		 */
		private NativeBadgeAddress(String value) {
			this.value = value;
		}

		/**
		 * @return the native form, or null for no address
		 */
		public static NativeBadgeAddress fromBadgeAddress(BadgeAddress address) {
			return address == null ? null : new NativeBadgeAddress(address.value);
		}
	}
}
