/*
 * Fixed badge locations, one nested subclass each, all carrying a BadgeAddress. Because
 * BadgeAddress compares by value, two Calls instances have equal addresses.
 */
package cz.dorvezo.libsoftphone.badge;

/**
 * The badges of the app's parts.
 */
public abstract class BadgeChannel {
	public final BadgeAddress address;

	/**
	 * Private, so only the nested subclasses can extend this class; each one passes its own
	 * constant address.
	 */
	private BadgeChannel(String address) {
		this.address = new BadgeAddress(address);
	}

	public static class Browser extends BadgeChannel {
		public Browser() {
			super("browser");
		}
	}

	public static class Calls extends BadgeChannel {
		public Calls() {
			super("calls");
		}
	}

	public static class Contacts extends BadgeChannel {
		public Contacts() {
			super("contacts");
		}
	}

	public static class LinkupMessaging extends BadgeChannel {
		public LinkupMessaging() {
			super("linkupMessaging");
		}
	}

	public static class QuickDial extends BadgeChannel {
		public QuickDial() {
			super("quickDial");
		}
	}
}
