package cz.dorvezo.commons.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.StringJoiner;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Create string of repetition of same char
	 *
	 * @param chr   Character to repeat
	 * @param times How many times to repeat the chr
	 * @return String consisting of only the chr with size of times
	 */
	public static String repeat(char chr, int times) {
		// The new array holds times '\0' chars, and each one is replaced, e.g. ('a', 3) gives
		// "aaa". Zero gives "", and a negative value throws NegativeArraySizeException.
		return new String(new char[times]).replace('\0', chr);
	}

	/**
	 * Create string of repetition of same string
	 *
	 * @param string String to repeat
	 * @param times  How many times to repeat the string
	 * @return String consisting of the string repeated times times, or empty string for empty input
	 */
	public static String repeat(String string, int times) {
		// TextUtils.isEmpty also covers null, so a null string returns "".
		if(TextUtils.isEmpty(string)) {
			return "";
		} else {
			// Each '\0' becomes the whole string, e.g. ("ab", 2) gives "abab".
			return new String(new char[times]).replace("\0", string);
		}
	}

	/**
	 * Returns a string consisting of all the strings in the given iterable, separated by the
	 * given delimiter.
	 */
	public static String join(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
		Objects.requireNonNull(delimiter);
		Objects.requireNonNull(elements);

		StringJoiner joiner = new StringJoiner(delimiter);
		for(CharSequence charSequence : elements) {
			// A null element is appended as the text "null".
			joiner.add(charSequence);
		}

		return joiner.toString();
	}

	/**
	 * Returns a string consisting of all the given strings, separated by the
	 * given delimiter.
	 */
	public static String join(CharSequence delimiter, CharSequence... elements) {
		Objects.requireNonNull(delimiter);
		Objects.requireNonNull(elements);

		StringJoiner joiner = new StringJoiner(delimiter);
		for(CharSequence e : elements) {
			joiner.add(e);
		}
		return joiner.toString();
	}

	/**
	 * Reads fully UTF8 InputStream to String. Useful mainly for asset files.
	 * <p>
	 * Corresponds to the following kotlin code:
	 * <pre>
	 * stream.bufferedReader().readText()
	 * </pre>
	 */
	public static String readInputStreamToString(InputStream stream) throws IOException {
		return readInputStreamToString(stream, "UTF-8");
	}

	/**
	 * Reads fully InputStream to String using provided charset. Useful mainly for asset files.
	 */
	public static String readInputStreamToString(InputStream stream, String charset)
			throws IOException {
		Objects.requireNonNull(stream);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// The stream is read in 1024-byte chunks and is not closed here. The whole content is held
		// in memory.
		byte[] buffer = new byte[1024];
		int length;
		while((length = stream.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		// Decoding happens only after all bytes are read, so multibyte characters split across
		// chunks decode correctly. An unknown charset name throws UnsupportedEncodingException.
		return result.toString(charset);
	}
}
