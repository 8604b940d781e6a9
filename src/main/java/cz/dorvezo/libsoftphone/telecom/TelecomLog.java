package cz.dorvezo.libsoftphone.telecom;

import cz.dorvezo.ali.Log;

/**
 * The log of the telecom classes, under one tag.
 */
public final class TelecomLog {

	private TelecomLog() {
	}

	/**
	 * The tag is "Telecom:" plus the simple class name, for example "Telecom:TelecomUtil".
	 */
	public static Log createLog(Class<?> owner) {
		return new Log("Telecom:" + owner.getSimpleName());
	}
}
