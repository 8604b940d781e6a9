/*
 * Theme matcher built from a JSON object holding a preference key name and an expected value, and
 * it matches when the key's current value equals that value. The key is resolved once, in the
 * constructor, and only if the SDK is initialized. Otherwise mPrefkey stays null and match returns
 * false for as long as this matcher exists.
 */
package cz.dorvezo.theme.matcher;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.Objects;

/**
 * Accepts a pref key name and a value.
 * Checks whether the given key returns given value,
 * that is, whether `prefkey.get().equals(value)`.
 */
public class PrefKeyMatcher implements Matcher
{
    private static final Log LOG = Theme.createLog(PrefKeyMatcher.class);

    public static class Attributes extends Condition.Attributes
    {
        /**
         * Pref key name.
         */
        public static final String KEY = "key";

        /**
         * The value to compare against.
         */
        public static final String VALUE = "value";
    }

    @Nullable
    protected Preferences.Key<?> mPrefkey;
    @Nullable
    protected Object mValue;

    public PrefKeyMatcher(Json data)
    {
        final Json.Dict cfg = data.asDict();
        // Data that is not an object leaves both fields null, so match always returns false.
        if (cfg == null) {
            return;
        }

        String preKeyName = Types.getString(cfg.get(Attributes.KEY));
        if (TextUtils.isEmpty(preKeyName)) {
            LOG.error("Invalid prefkey name");
            return;
        }

        // requireNonNull cannot fail here, since a null or empty name already returned above.
        mPrefkey = tryLoadPrefkey(Objects.requireNonNull(preKeyName));
        mValue = getValue(cfg.get(Attributes.VALUE));
        // When the value is invalid the key has already been assigned, so match still runs and
        // compares against null.
        if (mValue == null) {
            LOG.error("Invalid matcher value: " + cfg.get(Attributes.VALUE));
            return;
        }
    }

    @Nullable
    protected Object getValue(@Nullable Json data)
    {
        if (data == null) {
            return null;
        }

        // Checked in the order bool, string, double, int. The boxed type decides equality in
        // match, so an Integer preference never equals a Double 1.0.
        if (data.isBool()) {
            return data.asBool();
        }
        if (data.isString()) {
            return data.asString();
        }
        if (data.isDouble()) {
            return data.asDouble();
        }
        if (data.isInt()) {
            return data.asInt();
        }

        return null;
    }

    @Nullable
    private Preferences.Key<Object> tryLoadPrefkey(@Nullable String prefkey)
    {
        if (TextUtils.isEmpty(prefkey)) {
            return null;
        }

        if (!Instance.isInitialized()) {
            LOG.debug("Cannot load prefkeys before SDK initialization.");
            return null;
        }

        // Creates a new key object bound to the SDK's preferences instance, by name.
        return Instance.preferences.new Key<>(prefkey);
    }

    @Override
    public boolean match(View context)
    {
        if (mPrefkey == null) {
            return false;
        }
        // Reads the preference on every call, so a change to it between calls changes the result.
        return mPrefkey.get().equals(mValue);
    }
}
