package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.Json;

import java.util.Objects;

/**
 * A contact's identity: its source and its id within the source.
 */
public class ContactId {
	public final ContactSource source;
	public final String id;

	public ContactId(ContactSource source, String id) {
		this.source = source;
		this.id = id;
	}

	/**
	 * @return the id of the contact record {@code dict} (keys "source" and "id"), or null when it has none
	 */
	public static ContactId from(Json.Dict dict) {
		final Json source = dict.get("source");
		final Json id = dict.get("id");
		// An unknown source name also gives null. Every ContactId made here has a known source and
		// a non-null id, possibly empty.
		if (source == null || id == null || ContactSource.from(source.asString()) == null || id.asString() == null)
			return null;
		return new ContactId(ContactSource.from(source.asString()), id.asString());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactId))
			return false;
		final ContactId other = (ContactId) o;
		// Sources compare by reference, and ids by value with nulls equal, matching hashCode.
		return source == other.source && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, id);
	}
}
