package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.Json;

/**
 * A contact's user name in the cloud.
 */
public class CloudUsername {
	public final String value;

	public CloudUsername(String value) {
		this.value = value;
	}

	/**
	 * @return the cloud user name of the contact record {@code dict}, or null when it has none
	 */
	public static CloudUsername from(Json.Dict dict) {
		final Json value = dict.get("cloudUsername");
		// A missing key, a value with no string, or an empty string all give null, so a
		// CloudUsername never holds "".
		return value == null || value.asString() == null || value.asString().isEmpty() ? null : new CloudUsername(value.asString());
	}
}
