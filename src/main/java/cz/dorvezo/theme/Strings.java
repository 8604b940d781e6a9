package cz.dorvezo.theme;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

/**
 * Texts that may refer to a string by name, as {@code "@name"}: the theme's string of that name,
 * else the app's (translated) string resource of that name.
 */
public final class Strings {
    private static final String REFERENCE = "@";

    private Strings() {}

    /**
     * @return the string {@code text} refers to; {@code text} itself when it refers to none
     */
    @Nullable
    public static String get(@Nullable String text) {
        // Null, empty text and text without a leading @ come back unchanged.
        if (text == null || !text.startsWith(REFERENCE)) {
            return text;
        }
        final String name = text.substring(REFERENCE.length());
        // The theme's string wins over the app's resource of the same name.
        String value = Theme.instance().getThemeString(name);
        if (value == null) {
            value = AndroidUtil.getText(name);
        }
        // An unknown name gives back the reference itself, such as "@missing", never null.
        return value == null ? text : value;
    }

    /**
     * @return the string a JSON string refers to as {@link #get(String)} gives it; null when it is not a string
     */
    @Nullable
    public static String get(@Nullable Json text) {
        // The Json conversion decides what a non-string gives; a null Json gives null.
        return text == null ? null : get(text.asString());
    }
}
