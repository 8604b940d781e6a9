package cz.dorvezo.theme.rule;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.matcher.Matcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A rule of the theme: what it sets on the views its matchers accept.
 * The theme describes a rule in JSON, e.g. {@code {"id": "submit", "textColor": "@button_text"}}:
 * {@code id} is the resource name of the views it applies to (all views when absent); a matcher
 * named by its key, e.g. {@code "prefkey": {"key": "name", "value": true}}, narrows it further.
 */
public abstract class Rule {
    private static final Log LOG = Theme.createLog(Rule.class);

    public static final String ID = "id";

    /**
     * The matchers a rule may have, by their key: classes with a constructor taking the key's JSON
     */
    private static final Map<String, String> MATCHERS = Collections.singletonMap("prefkey", "cz.dorvezo.theme.matcher.PrefKeyMatcher");

    private final List<Matcher> mMatchers = new ArrayList<>();

    protected Rule(Json.Dict data) {
        final Json id = data.get(ID);
        // An id that is not a string adds no matcher, so the rule then depends on its other
        // matchers alone.
        if (id != null && id.asString() != null) {
            final String name = id.asString();
            // A view with no id, or an id with no resource entry, gets null here and never
            // matches.
            mMatchers.add(view -> name.equals(getIdName(view)));
        }
        for (Map.Entry<String, String> matcher : MATCHERS.entrySet()) {
            if (data.containsKey(matcher.getKey())) {
                mMatchers.add(createMatcher(matcher.getValue(), data.get(matcher.getKey())));
            }
        }
    }

    private static Matcher createMatcher(String className, Json data) {
        try {
            // The class is looked up by name at run time, so it must have a public constructor
            // taking Json.
            return (Matcher) Class.forName(className).getConstructor(Json.class).newInstance(data);
        } catch (ReflectiveOperationException e) {
            LOG.error("Cannot create matcher %s: %s", className, e);
            // A matcher that cannot be made rejects every view, so the rule then applies to none
            // of them.
            return view -> false;
        }
    }

    /**
     * @return the rule that {@code data} describes, or null when it describes none this theme knows
     */
    @Nullable
    public static Rule create(Json.Dict data) {
        // Either colour key makes a ColorRule; any other data gives null.
        if (data.containsKey(ColorRule.TEXT_COLOR) || data.containsKey(ColorRule.BACKGROUND_COLOR)) {
            return new ColorRule(data);
        }
        return null;
    }

    /**
     * @return whether every matcher of this rule accepts the view
     */
    public boolean matches(View view) {
        // A rule with no matchers matches every view.
        for (Matcher matcher : mMatchers) {
            if (!matcher.match(view)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies this rule to the view, unless the view applies it itself.
     */
    public void apply(View view) {
        // A view that returns true from onTheme has handled the rule itself and is not changed
        // here.
        if (view instanceof OnThemeListener && ((OnThemeListener) view).onTheme(this)) {
            return;
        }
        applyTo(view);
    }

    protected abstract void applyTo(View view);

    @Nullable
    private static String getIdName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // An id made at run time has no resource entry, so the lookup throws.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
