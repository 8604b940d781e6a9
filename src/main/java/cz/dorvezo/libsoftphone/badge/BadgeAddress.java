package cz.dorvezo.libsoftphone.badge;

import java.util.Objects;

/**
 * Where a badge (a count of new things) shows, e.g. "calls".
 */
public class BadgeAddress {
	public final String value;

	public BadgeAddress(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		// Equal by value, with two null values equal, matching hashCode so addresses work as map
		// keys.
		return o instanceof BadgeAddress && Objects.equals(value, ((BadgeAddress) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
