package cz.dorvezo.theme;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.ByteUtilKt;
import cz.dorvezo.widget.NoThemeAppCompatTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The provisioned theme: colours, strings, drawables, forms and rules by name.
 * <p>
 * The provider's theme is a zip that {@link ThemeUtil#extract} unpacks into
 * {@link ThemeUtil#getThemePath()}:
 * <ul>
 * <li>{@code theme.xml}: {@code <theme><colors><name>#aarrggbb</name>...</colors>
 * <strings><name>text</name>...</strings><drawables><name>image file of the theme, or #colour</name>...</drawables></theme>};
 * a value may also be {@code @name}, a reference to another value of its kind;</li>
 * <li>{@code forms/<name>.json}: the forms of the settings screens;</li>
 * <li>{@code rules.json}: an array of {@link Rule}s for the views of themed activities.</li>
 * </ul>
 * What the theme lacks comes from the app: its colour, string and drawable resources of the same
 * name, and the forms in the assets under {@code theme/forms/}.
 * Names are referred to as {@code "@name"}.
 */
public final class Theme {
    private static final Log LOG = createLog(Theme.class);

    public static final String THEME_XML = "theme.xml";
    public static final String RULES_JSON = "rules.json";
    public static final String FORMS_DIRECTORY = "forms";
    public static final String DEFAULT_FORMS_ASSETS = "theme/forms";

    private static final String REFERENCE = "@";

    /**
     * Guarded by the class lock that instance() holds.
     */
    private static Theme sInstance;

    /**
     * Reload swaps in whole new maps and never changes one after that. Readers therefore see a
     * complete map without taking the lock.
     */
    private volatile Map<String, String> mColors = Collections.emptyMap();
    private volatile Map<String, String> mStrings = Collections.emptyMap();
    private volatile Map<String, String> mDrawables = Collections.emptyMap();
    private volatile List<Rule> mRules = Collections.emptyList();

    private Theme() {}

    public static synchronized Theme instance() {
        if (sInstance == null) {
            sInstance = new Theme();
            // The first call loads the theme from files on the calling thread, while still holding
            // the class lock.
            sInstance.reload();
        }
        return sInstance;
    }

    public static Log createLog(Class<?> cls) {
        return new Log("Theme").scopedFor(cls);
    }

    /**
     * Loads the theme again from {@link ThemeUtil#getThemePath()}.
     */
    public synchronized void reload() {
        // New collections are built first, so a reader during a reload keeps seeing the old theme,
        // not a half-read one.
        final Map<String, String> colors = new HashMap<>();
        final Map<String, String> strings = new HashMap<>();
        final Map<String, String> drawables = new HashMap<>();
        final List<Rule> rules = new ArrayList<>();

        final Xml xml = ThemeUtil.getThemeXml();
        if (xml != null) {
            for (Xml section : xml.getChildren()) {
                switch (section.getName()) {
                    case "colors": readValues(section, colors); break;
                    case "strings": readValues(section, strings); break;
                    case "drawables": readValues(section, drawables); break;
                    // Unknown sections are logged and skipped, so the known sections still load.
                    default: LOG.warning("Unknown theme section %s", section.getName());
                }
            }
        }

        // A missing rules file, invalid JSON or a non-array all leave the theme with no rules.
        final Json rulesJson = readJson(new File(ThemeUtil.getThemePath(), RULES_JSON));
        if (rulesJson != null && rulesJson.isArray()) {
            for (Json item : rulesJson.asArray()) {
                // Items that are not dictionaries, or that Rule.create rejects, are logged and
                // skipped; the other rules stay.
                final Rule rule = item.isDict() ? Rule.create(item.asDict()) : null;
                if (rule == null) {
                    LOG.error("Invalid theme rule: %s", item);
                } else {
                    rules.add(rule);
                }
            }
        }

        mColors = colors;
        mStrings = strings;
        mDrawables = drawables;
        mRules = rules;
        LOG.info("Theme loaded: %d colors, %d strings, %d drawables, %d rules",
                colors.size(), strings.size(), drawables.size(), rules.size());
    }

    private static void readValues(Xml section, Map<String, String> values) {
        for (Xml value : section.getChildren()) {
            values.put(value.getName(), section.getChildValue(value.getName()));
        }
    }

    /**
     * Applies the theme's rules to the view and its descendants, but not to the views that keep
     * their own look ({@link NoThemeAppCompatTextView}).
     */
    public void apply(View view) {
        // Taken once into a local, so a reload during the walk does not swap the rules midway.
        final List<Rule> rules = mRules;
        if (!rules.isEmpty()) {
            apply(view, rules);
        }
    }

    private static void apply(View view, List<Rule> rules) {
        // Returns before both the rules and the descendants are handled.
        if (view instanceof NoThemeAppCompatTextView) {
            return;
        }
        // Every matching rule is applied, in the order of rules.json.
        for (Rule rule : rules) {
            if (rule.matches(view)) {
                rule.apply(view);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // Recursion goes as deep as the view tree.
            for (int i = 0; i < group.getChildCount(); ++i) {
                apply(group.getChildAt(i), rules);
            }
        }
    }

    /**
     * @return the form {@code name}: the theme's, else the app's default; null when neither has it
     */
    @Nullable
    public static Json getForm(String name) {
        // A theme form that is missing or holds invalid JSON falls back to the assets. For
        // example, the name "account" is read from theme/forms/account.json.
        Json form = readJson(new File(new File(ThemeUtil.getThemePath(), FORMS_DIRECTORY), name + ".json"));
        if (form == null) {
            try (InputStream in = AndroidUtil.getContext().getAssets().open(DEFAULT_FORMS_ASSETS + "/" + name + ".json")) {
                form = Json.parse(read(in));
            } catch (IOException e) {
                LOG.debug("No default form %s", name);
            }
        }
        if (form == null) {
            LOG.error("Form %s not found", name);
        }
        return form;
    }

    /**
     * @return the text, with an {@code @name} reference replaced by the theme's or the app's string
     * @see Strings#get(String)
     */
    public static String getString(String text) {
        return Strings.get(text);
    }

    public static String getString(Json text) {
        return Strings.get(text);
    }

    /**
     * @param color {@code @name} of a colour of the theme or the app, or a colour such as {@code #ff0000}
     * @return the colour, or null when there is no such colour
     */
    @Nullable
    public static Integer getColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        // Theme colour values may refer again with @name and are resolved recursively, so
        // references must not form a cycle.
        if (color.startsWith(REFERENCE)) {
            final String name = color.substring(REFERENCE.length());
            final String value = instance().mColors.get(name);
            if (value != null) {
                return getColor(value);
            }
            final int id = getResourceId(name, "color");
            // getIdentifier returns 0 when the app has no colour of that name.
            return id == 0 ? null : AndroidUtil.getColor(id);
        }
        try {
            // For example, "#80ff0000" is a half-transparent red; text that cannot be parsed is
            // logged and gives null.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            LOG.error("Invalid color %s", color);
            return null;
        }
    }

    /**
     * @return the colour as {@link #getColor(String)} gives it, transparent when there is none
     */
    public static int getColorInt(String color) {
        final Integer value = getColor(color);
        // Color.TRANSPARENT is 0, so a missing colour draws nothing instead of failing.
        return value == null ? Color.TRANSPARENT : value;
    }

    /**
     * @param drawable {@code @name} of a drawable of the theme or the app, or a colour
     * @return the drawable, or null when there is no such drawable
     */
    @Nullable
    public static Drawable getDrawable(String drawable) {
        if (TextUtils.isEmpty(drawable)) {
            return null;
        }
        // Text that is not a reference is taken as a colour, so "#ff0000" gives a solid
        // ColorDrawable.
        if (!drawable.startsWith(REFERENCE)) {
            final Integer color = getColor(drawable);
            return color == null ? null : new ColorDrawable(color);
        }
        final String name = drawable.substring(REFERENCE.length());
        final String value = instance().mDrawables.get(name);
        if (value != null) {
            // A theme value that is a reference or a colour is resolved again. Any other value is
            // a file path relative to the theme directory.
            if (value.startsWith(REFERENCE) || value.startsWith("#")) {
                return getDrawable(value);
            }
            // A file that cannot be loaded is logged, and the app's drawable resource of the same
            // name is used instead.
            final Drawable image = Drawable.createFromPath(new File(ThemeUtil.getThemePath(), value).getPath());
            if (image != null) {
                return image;
            }
            LOG.error("Theme drawable %s: cannot load %s", name, value);
        }
        final int id = getResourceId(name, "drawable");
        return id == 0 ? null : AndroidUtil.getDrawable(id);
    }

    /**
     * Package-private for Strings, which falls back to the app's resources itself.
     */
    @Nullable
    String getThemeString(String name) {
        return mStrings.get(name);
    }

    private static int getResourceId(String name, String type) {
        // Looks the name up under the app's own package at runtime; it returns 0 when there is
        // none.
        return AndroidUtil.getResources().getIdentifier(name, type, AndroidUtil.getApplicationId());
    }

    @Nullable
    private static Json readJson(File file) {
        // A missing file, or a directory, counts as having none and is not logged.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            final Json json = Json.parse(read(in));
            if (json == null) {
                LOG.error("Invalid JSON in %s", file);
            }
            return json;
        } catch (IOException e) {
            LOG.error("Cannot read %s: %s", file, e);
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        // Reads the whole stream into memory and decodes it as UTF-8; 4096 is the read buffer
        // size.
        return new String(ByteUtilKt.readToByteArray(in, 4096), StandardCharsets.UTF_8);
    }
}
