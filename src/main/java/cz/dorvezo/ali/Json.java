/*
 * Models JSON values as a wrapper over plain Java objects, with Dict and Array as the only
 * containers and every element itself a Json. Values come in two ways: through the constructor,
 * where unwrap normalizes Maps, Collections and Characters, or through parse, where the private
 * Parser reads text recursively into the same forms. toString writes them back out through write,
 * quote and newline. Whole numbers parse to Long and fractions to Double. equals and hashCode
 * compare across the boxed integer types, so built and parsed values match. Any RuntimeException
 * the parser throws becomes a null result from parse.
 */
package cz.dorvezo.ali;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON value: null, a boolean, a number, a string, a {@link Dict} or an {@link Array}.
 */
public class Json {
	/**
	 * Final, and holds only what unwrap lets through. It is never another Json, but a Dict or
	 * Array held here stays mutable.
	 */
	private final Object mValue;

	/**
	 * Wraps a value: a Json (its value is taken), a Boolean, a Number, a String, a Dict, an Array,
	 * or null; a Map becomes a Dict and a Collection an Array.
	 */
	public Json(Object value) {
		mValue = unwrap(value);
	}

	/**
	 * The order of the checks matters. A Json is unwrapped to its value, which is shared, not
	 * copied. A foreign Map is copied into a new Dict, with keys turned to strings: key 1 becomes
	 * "1" and a null key becomes "null". A Collection is copied into a new Array, and a Character
	 * becomes a one-character String.
	 */
	private static Object unwrap(Object value) {
		if (value instanceof Json)
			return ((Json) value).mValue;
		// A Dict is excluded here, so an existing Dict is kept as the same instance, and later
		// changes to it show through this Json.
		if (value instanceof Map && !(value instanceof Dict)) {
			final Dict dict = new Dict();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				dict.put(String.valueOf(entry.getKey()), entry.getValue());
			return dict;
		}
		// Array implements only Iterable, not Collection, so an existing Array skips this copy and
		// is kept as is by the check below.
		if (value instanceof Collection) {
			final Array array = new Array();
			for (Object item : (Collection<?>) value)
				array.add(item);
			return array;
		}
		if (value instanceof Character)
			return value.toString();
		if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String
				|| value instanceof Dict || value instanceof Array)
			return value;
		// Reached by any other type, for example a Date or a char[]. value cannot be null here,
		// because null was accepted just above.
		throw new IllegalArgumentException("Not a JSON value: " + value.getClass().getName());
	}

	/**
	 * Parses JSON text.
	 *
	 * @return the value, or null when the text is not valid JSON
	 */
	public static Json parse(String text) {
		// Null text gives null, just as invalid text does, so callers cannot tell the two apart.
		if (text == null)
			return null;
		try {
			final Parser parser = new Parser(text);
			final Json result = new Json(parser.readValue());
			// Whitespace after the value is allowed, but nothing else is. For "1 2", readValue
			// stops at the space, skipSpace moves to '2', atEnd is false, and the throw leads to a
			// null result.
			parser.skipSpace();
			if (!parser.atEnd())
				throw new IllegalArgumentException("Trailing characters at " + parser.mPos);
			return result;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public boolean isBool() {
		return mValue instanceof Boolean;
	}

	public boolean isString() {
		return mValue instanceof String;
	}

	/**
	 * @return whether this is a whole number
	 */
	public boolean isInt() {
		// The parser produces only Long here. Integer, Short and Byte arrive only from values
		// built in Java.
		return mValue instanceof Long || mValue instanceof Integer || mValue instanceof Short || mValue instanceof Byte;
	}

	/**
	 * @return whether this is a number with a fraction part or an exponent
	 */
	public boolean isDouble() {
		return mValue instanceof Number && !isInt();
	}

	public boolean isDict() {
		return mValue instanceof Dict;
	}

	public boolean isArray() {
		return mValue instanceof Array;
	}

	/**
	 * Throws ClassCastException when the value is not a Boolean, and NullPointerException on a
	 * JSON null, through unboxing.
	 */
	public boolean asBool() {
		return (Boolean) mValue;
	}

	/**
	 * Narrows with intValue: a Long 4294967297 gives 1, and a Double 2.9 gives 2.
	 */
	public int asInt() {
		return ((Number) mValue).intValue();
	}

	public double asDouble() {
		return ((Number) mValue).doubleValue();
	}

	/**
	 * @return the string, or null when this is not a string
	 */
	public String asString() {
		// Unlike asBool, asInt and asDouble, these three return null instead of throwing on the
		// wrong kind.
		return isString() ? (String) mValue : null;
	}

	/**
	 * @return the dictionary, or null when this is not a dictionary
	 */
	public Dict asDict() {
		return isDict() ? (Dict) mValue : null;
	}

	/**
	 * @return the array, or null when this is not an array
	 */
	public Array asArray() {
		return isArray() ? (Array) mValue : null;
	}

	/**
	 * @return the wrapped value (null, Boolean, Number, String, Dict or Array)
	 */
	public Object getValue() {
		return mValue;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Json))
			return false;
		final Json other = (Json) o;
		// Integers compare as long, so Integer 5 equals Long 5. A whole number never equals a
		// fraction, so Long 5 is not equal to Double 5.0. Two fractions compare with ==, so NaN
		// never equals NaN.
		if (isInt() && other.isInt())
			return ((Number) mValue).longValue() == ((Number) other.mValue).longValue();
		if (isDouble() && other.isDouble())
			return asDouble() == other.asDouble();
		return mValue == null ? other.mValue == null : mValue.equals(other.mValue);
	}

	@Override
	public int hashCode() {
		// Hashing the long value gives Integer 5 and Long 5, which equals treats as equal, the
		// same hash.
		if (isInt())
			return Long.hashCode(((Number) mValue).longValue());
		return mValue == null ? 0 : mValue.hashCode();
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * @param pretty whether to lay the text out on indented lines
	 * @return the JSON text of this value
	 */
	public String toString(boolean pretty) {
		final StringBuilder out = new StringBuilder();
		// An indent of -1 asks write for compact output; 0 starts pretty output at the left
		// margin.
		write(out, mValue, pretty ? 0 : -1);
		return out.toString();
	}

	// indent < 0: compact
	private static void write(StringBuilder out, Object value, int indent) {
		// Dispatches on the runtime type. Anything that reaches the last branch is cast to Array,
		// which holds only because unwrap admits no other kinds.
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			quote(out, (String) value);
		} else if (value instanceof Boolean || value instanceof Long || value instanceof Integer
				|| value instanceof Short || value instanceof Byte) {
			out.append(value);
		} else if (value instanceof Number) {
			final double d = ((Number) value).doubleValue();
			// JSON has no literals for NaN or infinity, so such numbers are written as null and
			// parse back as JSON null, not as a number.
			if (Double.isNaN(d) || Double.isInfinite(d))
				out.append("null");
			else
				out.append(value);
		} else if (value instanceof Dict) {
			final Dict dict = (Dict) value;
			out.append('{');
			boolean first = true;
			for (Map.Entry<String, Json> entry : dict.entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				// Entries go one level deeper than the brace, while compact mode stays at -1.
				// Pretty output of {"a":1} at indent 0 is a brace, a newline, two spaces, "a": 1,
				// a newline and a closing brace.
				newline(out, indent < 0 ? -1 : indent + 1);
				quote(out, entry.getKey());
				out.append(indent < 0 ? ":" : ": ");
				write(out, entry.getValue() == null ? null : entry.getValue().mValue, indent < 0 ? -1 : indent + 1);
			}
			// An empty Dict prints as {} with no line break, in pretty mode as well as compact.
			if (!dict.isEmpty())
				newline(out, indent);
			out.append('}');
		} else {
			final Array array = (Array) value;
			out.append('[');
			for (int i = 0; i < array.size(); i++) {
				if (i > 0)
					out.append(',');
				newline(out, indent < 0 ? -1 : indent + 1);
				// Elements are never null here, because Array.add wraps a null as a Json holding
				// null.
				write(out, array.get(i).mValue, indent < 0 ? -1 : indent + 1);
			}
			if (array.size() > 0)
				newline(out, indent);
			out.append(']');
		}
	}

	/**
	 * A negative indent writes nothing at all, which is how compact output avoids line breaks;
	 * otherwise each level adds two spaces.
	 */
	private static void newline(StringBuilder out, int indent) {
		if (indent < 0)
			return;
		out.append('\n');
		for (int i = 0; i < indent; i++)
			out.append("  ");
	}

	private static void quote(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					if (c < 0x20)
						out.append(String.format("\\u%04x", (int) c));
					else
						out.append(c);
			}
		}
		out.append('"');
	}

	/**
	 * A JSON object: names mapped to values, in the order they were put.
	 */
	public static class Dict extends LinkedHashMap<String, Json> {

		/**
		 * Puts any value that {@link Json#Json(Object)} takes.
		 */
		public Json put(String key, Object value) {
			// A Json is stored as given and shared; any other value is wrapped. This overload runs
			// whenever the argument's static type is not Json.
			return super.put(key, value instanceof Json ? (Json) value : new Json(value));
		}

		/**
		 * Puts the value; a null is put as the JSON null.
		 */
		@Override
		public Json put(String key, Json value) {
			// A null is stored as a Json holding null, so get returns null only for an absent key.
			return super.put(key, value == null ? new Json(null) : value);
		}

		/**
		 * @return the dictionary that {@code text} holds, or null when it holds something else or is not JSON
		 */
		public static Dict parse(String text) {
			final Json json = Json.parse(text);
			// Valid JSON that is not an object, such as "[1]", also gives null.
			return json == null ? null : json.asDict();
		}

		@Override
		public String toString() {
			// Printing goes through Json, so the output is JSON text and not LinkedHashMap's
			// key=value form.
			return new Json(this).toString();
		}
	}

	/**
	 * A JSON array.
	 */
	public static class Array implements Iterable<Json> {
		private final List<Json> mItems = new ArrayList<>();

		/**
		 * Appends any value that {@link Json#Json(Object)} takes.
		 */
		public void add(Object value) {
			mItems.add(value instanceof Json ? (Json) value : new Json(value));
		}

		public Json get(int index) {
			return mItems.get(index);
		}

		public int size() {
			return mItems.size();
		}

		@Override
		public Iterator<Json> iterator() {
			return mItems.iterator();
		}

		@Override
		public boolean equals(Object o) {
			// Compares the elements with Json.equals, so an Array built from Integer 1 equals one
			// parsed from "[1]".
			return o instanceof Array && mItems.equals(((Array) o).mItems);
		}

		@Override
		public int hashCode() {
			return mItems.hashCode();
		}

		@Override
		public String toString() {
			return new Json(this).toString();
		}
	}

	/**
	 * A single forward pass over mText. Each read method starts at the character it handles and
	 * leaves mPos just past what it consumed. Every syntax error is thrown as
	 * IllegalArgumentException, which parse catches.
	 */
	private static final class Parser {
		private final String mText;
		private int mPos;

		Parser(String text) {
			mText = text;
		}

		boolean atEnd() {
			return mPos >= mText.length();
		}

		void skipSpace() {
			while (!atEnd() && Character.isWhitespace(mText.charAt(mPos)))
				mPos++;
		}

		/**
		 * Consumes one character. Running off the end throws, so truncated input such as "[1,"
		 * fails.
		 */
		private char next() {
			if (atEnd())
				throw new IllegalArgumentException("Unexpected end");
			return mText.charAt(mPos++);
		}

		private void expect(String word) {
			if (!mText.startsWith(word, mPos))
				throw new IllegalArgumentException("Expected " + word + " at " + mPos);
			mPos += word.length();
		}

		Object readValue() {
			skipSpace();
			if (atEnd())
				throw new IllegalArgumentException("Unexpected end");
			// Only peeks at the character. readDict, readArray and readString step over their
			// opening character themselves.
			final char c = mText.charAt(mPos);
			switch (c) {
				case '{': return readDict();
				case '[': return readArray();
				case '"': return readString();
				case 't': expect("true"); return Boolean.TRUE;
				case 'f': expect("false"); return Boolean.FALSE;
				// A JSON null becomes Java null, and the caller wraps it through new Json(null).
				case 'n': expect("null"); return null;
				default:
					if (c == '-' || (c >= '0' && c <= '9'))
						return readNumber();
					throw new IllegalArgumentException("Unexpected '" + c + "' at " + mPos);
			}
		}

		private Dict readDict() {
			final Dict dict = new Dict();
			mPos++;
			skipSpace();
			// The empty case is checked before the loop. So "{}" is accepted, while "{,}" and a
			// trailing comma, as in {"a":1,}, fail at the name check.
			if (!atEnd() && mText.charAt(mPos) == '}') {
				mPos++;
				return dict;
			}
			while (true) {
				skipSpace();
				if (atEnd() || mText.charAt(mPos) != '"')
					throw new IllegalArgumentException("Expected a name at " + mPos);
				final String key = readString();
				skipSpace();
				if (next() != ':')
					throw new IllegalArgumentException("Expected ':' at " + (mPos - 1));
				// readValue returns Object, so the wrapping put runs. When a name appears twice,
				// the later value replaces the earlier one and keeps the first position.
				dict.put(key, readValue());
				skipSpace();
				final char c = next();
				if (c == '}')
					return dict;
				if (c != ',')
					throw new IllegalArgumentException("Expected ',' or '}' at " + (mPos - 1));
			}
		}

		private Array readArray() {
			final Array array = new Array();
			mPos++;
			skipSpace();
			if (!atEnd() && mText.charAt(mPos) == ']') {
				mPos++;
				return array;
			}
			while (true) {
				array.add(readValue());
				skipSpace();
				final char c = next();
				if (c == ']')
					return array;
				if (c != ',')
					throw new IllegalArgumentException("Expected ',' or ']' at " + (mPos - 1));
			}
		}

		/**
		 * Assumes mPos is on the opening quote. Raw control characters inside the quotes are taken
		 * as they are.
		 */
		private String readString() {
			mPos++;
			final StringBuilder out = new StringBuilder();
			while (true) {
				final char c = next();
				if (c == '"')
					return out.toString();
				if (c != '\\') {
					out.append(c);
					continue;
				}
				final char e = next();
				switch (e) {
					case '"': case '\\': case '/': out.append(e); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'u':
						if (mPos + 4 > mText.length())
							throw new IllegalArgumentException("Bad escape at " + mPos);
						out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
						mPos += 4;
						break;
					default:
						throw new IllegalArgumentException("Bad escape at " + mPos);
				}
			}
		}

		/**
		 * Takes the longest run of digits, signs, dots and exponent letters, then leaves validity
		 * to the number parsers. "12" gives Long 12, "1.5e3" gives Double 1500.0, and "1-2"
		 * throws. 9223372036854775808 overflows long and falls through to Double
		 * 9.223372036854776E18.
		 */
		private Number readNumber() {
			final int start = mPos;
			boolean fraction = false;
			while (!atEnd()) {
				final char c = mText.charAt(mPos);
				// An exponent alone also makes a fraction, so "1e2" becomes Double 100.0 and not
				// Long 100.
				if (c == '.' || c == 'e' || c == 'E')
					fraction = true;
				else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9')))
					break;
				mPos++;
			}
			final String number = mText.substring(start, mPos);
			if (!fraction) {
				try {
					return Long.parseLong(number);
				} catch (NumberFormatException ignored) {
					// too big for a long
				}
			}
			return Double.parseDouble(number);
		}
	}
}
