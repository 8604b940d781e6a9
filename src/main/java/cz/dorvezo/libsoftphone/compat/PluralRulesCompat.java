/*
 * Picks the plural category of an integer count for a locale. getInstance lazily creates one
 * shared implementation. On API 24 and later it uses android.icu PluralRules; below that it binds
 * to the hidden libcore.icu.NativePluralRules class through InterfaceBinder. Each implementation
 * keeps a per-locale map of rule objects guarded by a class-wide lock. Both turn the category
 * keyword into a Quantity through fromString.
 */
package cz.dorvezo.libsoftphone.compat;

import android.icu.text.PluralRules;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.support.InterfaceBinder;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public interface PluralRulesCompat {

    Lazy<PluralRulesCompat> sInstance = Lazy.of(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new Api24();
        } else {
            return new Api1();
        }
    });

    public static PluralRulesCompat getInstance() {
        return sInstance.get();
    }

    public Quantity getQuantity(Locale locale, int quantity);

    public static enum Quantity {
        Zero,
        One,
        Two,
        Few,
        Many,
        Other;

        public static Quantity fromString(String name) {
            Objects.requireNonNull(name, "name is null");
            // Lowercasing with Locale.ROOT keeps matching independent of the default locale; "Few"
            // becomes "few" and maps to Few, and any unrecognised keyword falls to Other.
            switch (name.toLowerCase(Locale.ROOT)) {
                case "zero":
                    return Zero;
                case "one":
                    return One;
                case "two":
                    return Two;
                case "few":
                    return Few;
                case "many":
                    return Many;
                default:
                    return Other;
            }
        }
    }

    @RequiresApi(24)
    public static class Api24 implements PluralRulesCompat {

        /**
         * The lock is static, so map access from all instances of this class is serialised on one
         * lock, though each instance has its own map.
         */
        private static final Object sSync = new Object();

        private final Map<Locale, PluralRules> mPluralRule;

        public Api24() {
            // Rules for a locale are built on demand with PluralRules.forLocale.
            mPluralRule = LazyMap.empty(PluralRules::forLocale);
        }

        private PluralRules getPluralRule(Locale locale) {
            synchronized (sSync) {
                return mPluralRule.get(locale);
            }
        }

        @Override
        public Quantity getQuantity(Locale locale, int quantity) {
            // select returns a keyword such as "one" or "few", which fromString turns into the
            // enum.
            return Quantity.fromString(getPluralRule(locale).select(quantity));
        }
    }

    public static class Api1 implements PluralRulesCompat {

        private static final Object sSync = new Object();

        /**
         * The native class is bound on first use; if it cannot be found, the first getQuantity
         * call fails with IllegalStateException.
         */
        private static final Lazy<INativePluralRules> sPluralRuleProxy = Lazy.of(() -> {
            try {
                return new InterfaceBinder<>(INativePluralRules.class, "libcore.icu.NativePluralRules").getStatic();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("Cannot resolve libcore.icu.NativePluralRules");
            }
        });

        private final Map<Locale, INativePluralRules> mPluralRule;

        public Api1() {
            // Per-locale rule objects come from forLocale on the shared proxy.
            mPluralRule = LazyMap.empty(locale -> sPluralRuleProxy.get().forLocale(locale));
        }

        private INativePluralRules getPluralRule(Locale locale) {
            synchronized (sSync) {
                return mPluralRule.get(locale);
            }
        }

        @Override
        public Quantity getQuantity(Locale locale, int quantity) {
            // The native rules return an integer code that goes through two steps, for example 3
            // becomes "few" and then Few.
            return Quantity.fromString(
                INativePluralRules.countToString(getPluralRule(locale).quantityForInt(quantity))
            );
        }

        /**
         * The constants are the integer codes returned by quantityForInt; countToString maps any
         * code outside 0 to 5 to "other".
         */
        interface INativePluralRules {
            public static final int ZERO = 0;

            public static final int ONE = 1;

            public static final int TWO = 2;

            public static final int FEW = 3;

            public static final int MANY = 4;

            public static final int OTHER = 5;

            public static String countToString(int count) {
                switch (count) {
                    case ZERO:
                        return "zero";
                    case ONE:
                        return "one";
                    case TWO:
                        return "two";
                    case FEW:
                        return "few";
                    case MANY:
                        return "many";
                    case OTHER:
                    default:
                        return "other";
                }
            }

            INativePluralRules forLocale(Locale locale);

            int quantityForInt(int quantity);
        }
    }
}
