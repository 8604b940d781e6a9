package cz.dorvezo.libsoftphone.index;

import java.util.Map;

/**
 * A document of the search index: an id and named fields.
 */
public class IndexDocument {

	public static class Field {
		public final String value;

		public Field(String value) {
			this.value = value;
		}
	}

	public final String id;
	/**
	 * The map is kept as given, not copied. A field or value that is null is treated by IndexQuery
	 * like a missing field.
	 */
	public final Map<String, Field> fields;

	public IndexDocument(String id, Map<String, Field> fields) {
		this.id = id;
		this.fields = fields;
	}
}
