package cz.dorvezo.theme;

import androidx.annotation.NonNull;

import cz.dorvezo.theme.rule.Rule;

/**
 * A view that applies the theme's rules to itself.
 */
public interface OnThemeListener {
    /**
     * @return {@code true} when the view applied the rule, {@code false} to let the rule apply itself
     */
    boolean onTheme(@NonNull Rule rule);
}
