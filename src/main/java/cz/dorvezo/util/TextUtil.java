package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers.
 */
public final class TextUtil {
	private TextUtil() { }

	/**
	 * @return the app's strings with these ids, in order
	 */
	public static List<String> getStrings(int... ids) {
		// Empty ids give an empty list; an id that is not a string resource makes getString throw.
		final List<String> strings = new ArrayList<>(ids.length);
		for (int id : ids)
			strings.add(AndroidUtil.getResources().getString(id));
		return strings;
	}
}
