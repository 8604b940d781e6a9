package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.Theme;

/**
 * Sets a colour of the theme as the text colour ({@code "textColor": "@name"})
 * or the background colour ({@code "backgroundColor": "@name"}) of the views.
 */
public class ColorRule extends Rule {
    public static final String TEXT_COLOR = "textColor";
    public static final String BACKGROUND_COLOR = "backgroundColor";

    private final boolean mText;
    private final String mColor;

    ColorRule(Json.Dict data) {
        super(data);
        // When both keys are present, the rule sets only the text colour and the background key is
        // ignored.
        mText = data.containsKey(TEXT_COLOR);
        final Json color = data.get(mText ? TEXT_COLOR : BACKGROUND_COLOR);
        mColor = color == null ? null : color.asString();
    }

    /**
     * @return the colour this rule sets, or null when the theme has no such colour
     */
    @Nullable
    public Integer get() {
        return Theme.getColor(mColor);
    }

    @Override
    protected void applyTo(View view) {
        final Integer color = get();
        // A colour the theme does not have leaves the view as it is.
        if (color == null) {
            return;
        }
        // The background goes on any view, but the text colour only on a TextView; other views are
        // left alone.
        if (!mText) {
            view.setBackgroundColor(color);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }
}
