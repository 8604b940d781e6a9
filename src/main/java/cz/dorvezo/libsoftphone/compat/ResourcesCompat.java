/*
 * Reads and changes the locales of an Android resource configuration across API levels.
 * getInstance lazily picks Api24 on Android N and later, otherwise Api1. Api1 sees only the single
 * Configuration.locale and changes it in place on the context's own Resources, returning the same
 * context. Api24 reads the full LocaleList and returns a new configuration context, so callers
 * must use the returned Context.
 */
package cz.dorvezo.libsoftphone.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.RequiresApi;

import cz.dorvezo.commons.ref.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public interface ResourcesCompat {

    Lazy<ResourcesCompat> sInstance = Lazy.of(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new Api24();
        } else {
            return new Api1();
        }
    });

    public static ResourcesCompat getInstance() {
        return sInstance.get();
    }

    public Configuration getConfiguration(Resources resources);

    public List<Locale> getCurrentLocales(Resources resources);

    public Context changeLocale(Context context, List<Locale> locales);

    static class Api1 implements ResourcesCompat {

        @Override
        public Configuration getConfiguration(Resources resources) {
            return resources.getConfiguration();
        }

        @Override
        public List<Locale> getCurrentLocales(Resources resources) {
            List<Locale> l = new ArrayList<>();
            // Before N a configuration exposes a single locale, so the list always has exactly one
            // element.
            l.add(getConfiguration(resources).locale);
            return l;
        }

        @Override
        public Context changeLocale(Context context, List<Locale> locales) {
            Objects.requireNonNull(context, "context is null");
            Objects.requireNonNull(locales, "locales is null");
            // An empty list is rejected because its first element becomes the locale.
            if (locales.isEmpty()) {
                throw new IllegalArgumentException("locales are empty");
            }

            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Only the first locale is applied and the rest are ignored; updateConfiguration
            // changes the Resources object the context already uses.
            configuration.locale = locales.get(0);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());

            return context;
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    static class Api24 extends Api1 implements ResourcesCompat {

        @Override
        public List<Locale> getCurrentLocales(Resources resources) {
            LocaleList list = getConfiguration(resources).getLocales();
            List<Locale> l = new ArrayList<>();
            // Copied in LocaleList order, so index 0 stays the primary locale.
            for (int i = 0; i < list.size(); i++) {
                l.add(list.get(i));
            }
            return l;
        }

        @Override
        public Context changeLocale(Context context, List<Locale> locales) {
            Objects.requireNonNull(context, "context is null");
            Objects.requireNonNull(locales, "locales is null");
            if (locales.isEmpty()) {
                throw new IllegalArgumentException("locales are empty");
            }

            Configuration configuration = getConfiguration(context.getResources());
            // All locales are kept in priority order, and the layout direction follows the first
            // one; an Arabic first locale, for instance, gives right-to-left layout.
            configuration.setLocales(new LocaleList(locales.toArray(new Locale[]{})));
            configuration.setLayoutDirection(locales.get(0));
            // The given context keeps its old resources; only the returned context reflects the
            // new locales.
            return context.createConfigurationContext(configuration);
        }
    }
}
