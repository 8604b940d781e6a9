package cz.dorvezo.util;

import cz.dorvezo.ali.Json;

/**
 * Lenient conversions between JSON values, strings and plain values. Booleans are written as
 * "1"/"0" and read from "1"/"0", "true"/"false", "yes"/"no".
 */
public final class Types {
	private Types() { }

	/**
	 * @return the array, or null when the value is missing or not an array
	 */
	public static Json.Array asArray(Json json) {
		return json == null ? null : json.asArray();
	}

	/**
	 * @return the string, or null when the value is missing or not a string
	 */
	public static String asString(Json json) {
		return json == null ? null : json.asString();
	}

	/**
	 * @return the string, or {@code def} when the value is missing or not a string
	 */
	public static String asString(Json json, String def) {
		final String value = asString(json);
		return value == null ? def : value;
	}

	/**
	 * @return the boolean, or {@code def} when the value is missing or not a boolean
	 */
	public static boolean asBool(Json json, boolean def) {
		// Only a real boolean counts; a "1" or "true" string gives def here, unlike getBool.
		return json != null && json.isBool() ? json.asBool() : def;
	}

	/**
	 * @return the value read as a boolean (a boolean, a number other than 0, or a true word), else false
	 */
	public static boolean getBool(Json json) {
		return toBool(json, false);
	}

	/**
	 * @return the text of a string, number or boolean value; null for anything else
	 */
	public static String getString(Json json) {
		if (json == null)
			return null;
		final Object value = json.getValue();
		if (value instanceof String)
			return (String) value;
		// The text of booleans and numbers is whatever Json.toString makes of them.
		if (json.isBool() || value instanceof Number)
			return json.toString();
		return null;
	}

	public static String getString(Json json, String def) {
		final String value = getString(json);
		return value == null ? def : value;
	}

	/**
	 * @return the kind of the value: undefined, null, bool, int, double, string, dict or array
	 */
	public static String getType(Json json) {
		if (json == null)
			return "undefined";
		if (json.isBool())
			return "bool";
		if (json.isInt())
			return "int";
		if (json.isDouble())
			return "double";
		if (json.isString())
			return "string";
		if (json.isDict())
			return "dict";
		if (json.isArray())
			return "array";
		// Reached for a JSON null and for any kind not tested above.
		return "null";
	}

	/**
	 * @return the object's class name, or "null"
	 */
	public static String getClass(Object object) {
		return object == null ? "null" : object.getClass().getName();
	}

	/**
	 * @return a Boolean, a Number, a Json value or a string read as a boolean; null when it is none
	 */
	public static Boolean toBool(Object object) {
		if (object instanceof Json)
			object = ((Json) object).getValue();
		if (object instanceof Boolean)
			return (Boolean) object;
		// Any number other than zero is true; NaN counts as true as well.
		if (object instanceof Number)
			return ((Number) object).doubleValue() != 0;
		if (object instanceof String) {
			// Locale.ROOT makes the lowering the same on every device locale; " Yes " becomes
			// "yes" and so true.
			final String text = ((String) object).trim().toLowerCase(java.util.Locale.ROOT);
			switch (text) {
				case "1": case "true": case "yes": case "on":
					return true;
				case "0": case "false": case "no": case "off":
					return false;
			}
		}
		// Unknown words, empty text and other types give null, so callers can tell them from
		// false.
		return null;
	}

	public static boolean toBool(Object object, boolean def) {
		final Boolean value = toBool(object);
		return value == null ? def : value;
	}

	/**
	 * @return the whole number in the text, or null when it holds none
	 */
	public static Integer toInt(String text) {
		if (text == null)
			return null;
		try {
			// Surrounding blanks are allowed: " 42" gives 42, while "4.2" or a number beyond the
			// int range gives null.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the object as text (a boolean as "1"/"0", a Json string as its text), or null for null
	 */
	public static String toString(Object object) {
		if (object instanceof Json) {
			final Json json = (Json) object;
			// A Json string or boolean is unwrapped to its value, a JSON null becomes null, and
			// anything else becomes its JSON text.
			object = json.isString() || json.isBool() ? json.getValue() : json.getValue() == null ? null : json.toString();
		}
		if (object == null)
			return null;
		if (object instanceof Boolean)
			return (Boolean) object ? "1" : "0";
		return object.toString();
	}

	public static String toString(Object object, String def) {
		final String value = toString(object);
		return value == null ? def : value;
	}

	/**
	 * Converts to a String by the rules above; to other classes only by cast.
	 *
	 * @return the converted value, or null when it can't be converted
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convertTo(Object object, Class<T> cls) {
		if (cls == String.class)
			return (T) toString(object);
		// Other classes are never converted, only cast; an Integer asked for as a Long gives null.
		return cls.isInstance(object) ? cls.cast(object) : null;
	}
}
