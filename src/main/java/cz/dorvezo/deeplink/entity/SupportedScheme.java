/*
 * Loads the link schemes the app accepts from an XML resource and decides which of them an
 * incoming URI belongs to. Each entry pairs a scheme name with a Type; parseSupportedSchemes
 * builds the list. tryDetectSupportedScheme keeps the entries whose name equals the URI scheme and
 * whose type's pattern, held in SupportedUriFormat, matches the decoded URI. It returns a result
 * only when exactly one distinct entry remains.
 */
package cz.dorvezo.deeplink.entity;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.text.Regex;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SupportedScheme {
    public enum Type {
        Provisioning,
        Call,
        ProvLink,
        Command;

        /**
         * Maps the lowercase type attribute text to a constant. Any other text, including
         * different letter case, throws, and parseSupportedSchemes lets that exception propagate.
         */
        public static Type parse(String value) {
            switch (value) {
                case "provisioning":
                    return Provisioning;
                case "call":
                    return Call;
                case "provlink":
                    return ProvLink;
                case "command":
                    return Command;
                default:
                    throw new IllegalArgumentException("Unexpected value " + value);
            }
        }
    }

    /**
     * Pairs a Type with the regular expression that a whole decoded URI of that type must match.
     */
    private static final class SupportedUriFormat {
        private final Type mType;
        private final Regex mRegex;

        private SupportedUriFormat(Type type, Regex regex) {
            mType = type;
            mRegex = regex;
        }



        private static final Set<SupportedUriFormat> COMMON_URI_FORMATS = new HashSet<>(Arrays.asList(
                new SupportedUriFormat(Type.Call, new Regex(
                        ".+:(\\/\\/)?" +
                                "\\+*[\\d\\*#]+" +
                                "(\\?dialAction=[a-zA-Z]+)?" +
                                "(@((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6})?"
                )),
                new SupportedUriFormat(Type.Command, new Regex(
                        "(" +
                                ".+:(\\/\\/)?" +
                                "\\?_cmd=" +
                                ")" +
                                "app:(\\/\\/)?" +
                                "[a-z\\/-]+" +
                                ".*"
                )),
                new SupportedUriFormat(Type.Provisioning, new Regex(
                        ".+:(\\/\\/)?" +
                                ".+:" +
                                ".*@" +
                                "([a-zA-Z0-9.\\-_]+\\*?)"
                ))
        ));

        /**
         * Decodes the whole URI before matching, so %40 counts as '@'. Kotlin's Regex.matches
         * requires the pattern to cover the entire string, not just a part of it.
         */
        private boolean tryMatch(Uri unparsed) {
            String decoded = Uri.decode(unparsed.toString());
            return mRegex.matches(decoded);
        }

        /**
         * Returns the first format with the same type, or null for ProvLink. With one format per
         * type, the unordered HashSet cannot change which format is picked.
         */
        private static SupportedUriFormat fromScheme(SupportedScheme scheme) {
            return COMMON_URI_FORMATS.stream()
                    .filter(it -> it.mType == scheme.mType)
                    .findFirst().orElse(null);
        }
    }
    
    private final Type mType;
    private final String mValue;

    public SupportedScheme(final Type type, final String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Reads the XML resource through the Android resource parser, which is an XmlPullParser.
     */
    public static List<SupportedScheme> parseSupportedSchemes(Context context, int resId) throws IllegalArgumentException {
        return parseSupportedSchemes(context.getResources().getXml(resId));
    }

    /**
     * Walks the parser events up to END_DOCUMENT and acts only on start tags, skipping end tags
     * and text. A second "schemes" tag, any other tag name, an unknown attribute, or a missing
     * type or value throws IllegalArgumentException. Parser and I/O errors are wrapped in one.
     * Repeated entries are all kept in the list.
     */
    public static List<SupportedScheme> parseSupportedSchemes(XmlPullParser xpp) throws IllegalArgumentException {
        try {
            boolean foundRootTag = false;
            List<SupportedScheme> schemes = new ArrayList<>();

            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    switch (xpp.getName()) {
                        case "schemes":
                            if (foundRootTag) {
                                throw new IllegalArgumentException("Multiple schemes tags");
                            }

                            foundRootTag = true;
                            break;
                        case "scheme":
                            Type type = null;
                            String value = null;

                            for (int i = 0; i < xpp.getAttributeCount(); ++i) {
                                switch (xpp.getAttributeName(i)) {
                                    case "type":
                                        type = Type.parse(xpp.getAttributeValue(i));
                                        break;
                                    case "value":
                                        value = xpp.getAttributeValue(i);
                                        // The value must be only lowercase letters, digits, '.',
                                        // '_' or '-'. "my-app" passes, while "MyApp" and "my app"
                                        // throw. Because tryDetectSupportedScheme compares scheme
                                        // names with equals, a URI whose scheme has capitals
                                        // matches no entry.
                                        if (!value.matches("([a-z0-9._-]+)")) {
                                            throw new IllegalArgumentException("Malformed value " + value);
                                        }
                                        break;
                                    default:
                                        throw new IllegalArgumentException("Unexpected argument " + xpp.getAttributeName(i));
                                }
                            }

                            if (type == null) {
                                throw new IllegalArgumentException("Missing type attribute");
                            }

                            if (value == null) {
                                throw new IllegalArgumentException("Missing value attribute");
                            }

                            schemes.add(new SupportedScheme(type, value));

                            break;
                        default:
                            throw new IllegalArgumentException("Unexpected tag " + xpp.getName());

                    }
                }

                // Advances after every event, handled start tags included, so the loop eventually
                // reaches END_DOCUMENT.
                xpp.next();
            }

            return schemes;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Optional<SupportedScheme> tryDetectSupportedScheme(Collection<SupportedScheme> supportedSchemes, Uri unparsed) {
        // Collecting into a Set merges repeated entries with the same type and value into one, so
        // repeating an entry in the XML does not block detection.
        Collection<SupportedScheme> match = supportedSchemes.stream()
                .filter(sc -> sc.mValue.equals(unparsed.getScheme()) && tryMatch(sc, unparsed))
                .collect(Collectors.toSet());

        // Two entries with the same value but different types that both match give an empty result
        // rather than a guess.
        if (match.size() != 1) return Optional.empty();

        SupportedScheme matchResult = match.stream().findFirst().get();
        return Optional.of(matchResult);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        SupportedScheme that = (SupportedScheme) o;

        // Equality uses the same two fields as hashCode, which the Set in tryDetectSupportedScheme
        // relies on to merge repeated entries.
        return mType != that.mType ? false : mValue.equals(that.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mValue);
    }

    /**
     * An entry whose type has no format, which is only ProvLink, never matches.
     */
    private static boolean tryMatch(SupportedScheme sc, Uri unparsed) {
        SupportedUriFormat form = SupportedUriFormat.fromScheme(sc);
        return form != null && form.tryMatch(unparsed);
    }
}
