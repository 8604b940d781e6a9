package cz.dorvezo.theme.matcher;

import android.view.View;

/**
 * Decides whether a theme rule applies to a view.
 */
public interface Matcher {
    /**
     * Called for each view a rule is tried on; returning true lets the rule apply to that view.
     */
    boolean match(View context);
}
