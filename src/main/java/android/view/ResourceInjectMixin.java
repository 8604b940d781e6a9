/*
 * Sets text-like attribute values from a layout's AttributeSet on a newly created view, reading
 * each text through a given Context. Three sorted tables map framework attribute ids to setter
 * factories for View, TextView and ToggleButton; injectResources picks the tables that fit the
 * view's type and injectView applies each setter returned by ViewCompat.mapResIds.
 */
package android.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import cz.dorvezo.compat.ViewCompat;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * This mixin describes an API for injecting contextual values
 * (such as localized texts) into created views.
 */
public interface ResourceInjectMixin {
    /**
     * Key is a framework attribute id; the value takes the resource id found for it and returns a
     * setter that reads the text from the Context supplied when applied.
     */
    SortedMap<Integer, Function<Integer, BiConsumer<Context, TextView>>> sTextViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, TextView>>>() {{
        put(android.R.attr.text, integer -> (context, object) -> object.setText(context.getText(integer)));
        put(android.R.attr.hint, integer -> (context, object) -> object.setHint(context.getText(integer)));
    }};
    SortedMap<Integer, Function<Integer, BiConsumer<Context, View>>> sViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, View>>>() {{
        put(android.R.attr.contentDescription, integer -> (context, object) -> object.setContentDescription(context.getText(integer)));
        // Entries whose setters exist only on newer platform levels are added only when the
        // running SDK reaches that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            put(android.R.attr.tooltipText, integer -> (context, object) -> object.setTooltipText(context.getText(integer)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            put(android.R.attr.accessibilityPaneTitle, integer -> (context, object) -> object.setAccessibilityPaneTitle(context.getText(integer)));
        }
    }};
    SortedMap<Integer, Function<Integer, BiConsumer<Context, ToggleButton>>> sToggleButtonViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, ToggleButton>>>() {{
        put(android.R.attr.textOn, integer -> (context, object) -> object.setTextOn(context.getText(integer)));
        put(android.R.attr.textOff, integer -> (context, object) -> object.setTextOff(context.getText(integer)));
    }};

    /**
     * A null view is ignored; setters run in the iteration order of the map from mapResIds.
     */
    default <T extends View> void injectView(T view, Context context, AttributeSet attrs, SortedMap<Integer, Function<Integer, BiConsumer<Context, T>>> modifiers) {
        if (view == null)
            return;

        final Map<Integer, BiConsumer<Context, T>> resIdModifiers = ViewCompat.mapResIds(context, attrs, modifiers);

        for (BiConsumer<Context, T> modifier : resIdModifiers.values()) {
            modifier.accept(context, view);
        }
    }

    /**
     * Each pair ends with a comma, so attributes text=x and hint=y give "text:x,hint:y,", and an
     * empty set gives "".
     */
    default String formatAttrs(AttributeSet attrs) {

        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
            builder.append(attrs.getAttributeName(i)).append(":").append(attrs.getAttributeValue(i)).append(",");
        }

        return builder.toString();
    }

    default View injectResources(View view, @Nullable String name, Context context, AttributeSet attrs) {
        // Checked before null: a WebView without a WebViewContextWrapper context throws, and one
        // with it is returned with no attributes applied.
        if (view instanceof WebView) {
            if (!(view.getContext() instanceof WebViewContextWrapper)) {
                throw new IllegalArgumentException("WebView must use WebViewContextWrapper.");
            }

            return view;
        }

        if (view == null)
            return null;

        // A ToggleButton is also a TextView, so it gets all three tables, View setters first.
        injectView(view, context, attrs, sViewModifiers);

        if (view instanceof TextView) {
            injectView(((TextView) view), context, attrs, sTextViewModifiers);
        }

        if (view instanceof ToggleButton) {
            injectView(((ToggleButton) view), context, attrs, sToggleButtonViewModifiers);
        }

        return view;
    }
}
