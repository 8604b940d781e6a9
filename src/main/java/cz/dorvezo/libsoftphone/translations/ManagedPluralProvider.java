/*
 * Turns a language tag and a count, both passed in from native code, into a plural category
 * number. The tag becomes a Locale that must be in the platform's available-locale set; otherwise
 * the failure is logged and the category is Other. Valid locales go through PluralRulesCompat.
 */
package cz.dorvezo.libsoftphone.translations;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.compat.PluralRulesCompat;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class ManagedPluralProvider {
	private static final Log LOG = new Log(ManagedPluralProvider.class);
	private static final Lazy<Locale> UNDEF_LOCALE = Lazy.of(() -> Locale.forLanguageTag(""));
	/**
	 * Built once on first use, leaving out UNDEF_LOCALE so that a tag parsing to it is rejected.
	 */
	private static final Lazy<Set<Locale>> AVAILABLE_LOCALES = Lazy.of(() -> Arrays.stream(Locale.getAvailableLocales())
			.filter(it -> !UNDEF_LOCALE.get().equals(it))
			.collect(Collectors.toSet()));

	@JNI
	private static int resolvePluralForCount(String languageTag, int count) {
		final Locale locale = Locale.forLanguageTag(languageTag);
		if (!isValid(locale)) {
			LOG.fail("Unknown language tag "+languageTag);
			return toNative(PluralRulesCompat.Quantity.Other);
		}
		return toNative(PluralRulesCompat.getInstance().getQuantity(locale, count));
	}

	private static boolean isValid(Locale locale) {
		// only locales known to the platform (except the undefined one) are accepted
		return AVAILABLE_LOCALES.get().contains(locale);
	}

	/**
	 * The native side receives Zero through Other as 0 through 5.
	 */
	private static int toNative(PluralRulesCompat.Quantity quantity) {
		switch (quantity) {
			case Zero: return 0;
			case One : return 1;
			case Two : return 2;
			case Few : return 3;
			case Many: return 4;
			default  : return 5 /* Other */;
		}
	}

}
