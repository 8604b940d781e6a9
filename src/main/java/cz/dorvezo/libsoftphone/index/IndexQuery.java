/*
 * Builds in-memory conditions over IndexDocument fields. Leaf queries test one field, And and Or
 * combine any queries into a tree, and matches walks that tree for one document. Both the field
 * values and the query values are lower-cased with the root locale, so case never decides a match.
 */
package cz.dorvezo.libsoftphone.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A condition on the fields of index documents. Comparisons ignore case.
 */
public abstract class IndexQuery {

	/**
	 * @return whether the document meets the condition
	 */
	public abstract boolean matches(IndexDocument document);

	private static String valueOf(IndexDocument document, String field) {
		final IndexDocument.Field value = document.fields.get(field);
		// A missing field, or one whose value is null, gives null, and no leaf query matches null.
		return value == null || value.value == null ? null : value.value.toLowerCase(Locale.ROOT);
	}

	/** all of the conditions added */
	public static class And extends IndexQuery {
		private final List<IndexQuery> mParts = new ArrayList<>();

		public And add(IndexQuery part) {
			mParts.add(part);
			return this;
		}

		@Override
		public boolean matches(IndexDocument document) {
			// An empty And matches every document, while an empty Or matches none.
			for (IndexQuery part : mParts)
				if (!part.matches(document))
					return false;
			return true;
		}
	}

	/** any of the conditions added */
	public static class Or extends IndexQuery {
		private final List<IndexQuery> mParts = new ArrayList<>();

		public Or add(IndexQuery part) {
			mParts.add(part);
			return this;
		}

		@Override
		public boolean matches(IndexDocument document) {
			for (IndexQuery part : mParts)
				if (part.matches(document))
					return true;
			return false;
		}
	}

	/** the field is the value */
	public static class Exact extends IndexQuery {
		private final String mField;
		private final String mValue;

		public Exact(String field, String value) {
			mField = field;
			// value must not be null; it is lower-cased once here rather than for each document.
			mValue = value.toLowerCase(Locale.ROOT);
		}

		@Override
		public boolean matches(IndexDocument document) {
			return mValue.equals(valueOf(document, mField));
		}
	}

	/** a word of the field starts with the prefix */
	public static class Prefix extends IndexQuery {
		private final String mField;
		private final String mPrefix;

		public Prefix(String field, String prefix) {
			mField = field;
			mPrefix = prefix.toLowerCase(Locale.ROOT);
		}

		@Override
		public boolean matches(IndexDocument document) {
			final String value = valueOf(document, mField);
			if (value == null)
				return false;
			// Each whitespace-separated word is checked, e.g. prefix "jo" matches "Anna Jones"
			// through "jones".
			for (String word : value.split("\\s+"))
				if (word.startsWith(mPrefix))
					return true;
			return false;
		}
	}

	/** the field matches the pattern, where * stands for any text and ? for any character */
	public static class Wildcard extends IndexQuery {
		private final String mField;
		private final Pattern mPattern;

		public Wildcard(String field, String pattern) {
			mField = field;
			final StringBuilder regex = new StringBuilder();
			// Every other character is quoted, so regex signs in the pattern stay literal; e.g.
			// "a.b*" matches only text starting with "a.b".
			for (char c : pattern.toLowerCase(Locale.ROOT).toCharArray()) {
				if (c == '*')
					regex.append(".*");
				else if (c == '?')
					regex.append('.');
				else
					regex.append(Pattern.quote(String.valueOf(c)));
			}
			// DOTALL lets * and ? span line breaks, and matches() below needs the whole value to
			// fit, so "jo*" matches "jones" but not "mr jones".
			mPattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		}

		@Override
		public boolean matches(IndexDocument document) {
			final String value = valueOf(document, mField);
			return value != null && mPattern.matcher(value).matches();
		}
	}
}
