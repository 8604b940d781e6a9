package cz.dorvezo.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Function;

/**
 * Contains compatibility methods required for backwards compatibility of views.
 */
public final class ViewCompat {

    /**
     * Static helpers only; never instantiated.
     */
    private ViewCompat() {}

    /**
     * Extracts resource ID of given styleables from the {@code attrs} set and applies given factory function onto them.
     */
    @NonNull
    public static <T> Map<Integer, T> mapResIds(@NonNull Context context,
                                                @Nullable AttributeSet attrs,
                                                @NonNull SortedMap<Integer, Function<Integer, T>> createArrayMap) {
        // Index i of the TypedArray matches the i-th key because the key array and the later
        // entrySet walk both follow the map's ascending key order. Filling the map in any other
        // order would pair resource IDs with the wrong factories.
        final int[] keys = createArrayMap.keySet().stream().mapToInt(x -> x).toArray();
        final Map<Integer, T> map = new HashMap<>();
        final TypedArray a = context.obtainStyledAttributes(attrs, keys);
        try {
            int index = 0;
            for (Map.Entry<Integer, Function<Integer, T>> item : createArrayMap.entrySet()) {
                // -1 marks an attribute that is unset or not a resource reference. Such keys are
                // left out of the result, so an empty input map or no matching attributes gives an
                // empty map.
                final int resId = a.getResourceId(index++, -1);
                if (resId != -1) {
                    map.put(item.getKey(), item.getValue().apply(resId));
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even when a factory function
            // throws.
            a.recycle();
        }
        return map;
    }

    /**
     * Allows for a single text attribute to be resolved and loaded from the attributes set. The
     * resolved {@link CharSequence} will have proper text styling applied onto it (Such as
     * Android formatting tags).
     *
     * @param context              Context that will be used to resolve resource attributes.
     *                             Generally the same style as to the one passed
     *                             into View constructor.
     * @param attrs                View attributes that will be resolved. Generally will be the same as
     *                             the one passed into View constructor.
     * @param attr                 The attribute that should be resolved.
     * @return                     {@link CharSequence} resolved from the {@code attrs} set.
     */
    @Nullable
    @Deprecated
    public static CharSequence getText(@NonNull Context context, @Nullable AttributeSet attrs, int attr) {
        // Wraps the single attribute in a one-element array, so element 0 is the result and may be
        // null.
        return getText(context, attrs, new int[] {attr})[0];
    }

    /**
     * Allows for text attributes to be resolved and loaded from the attributes set. Will make sure
     * that the resolve text styling is properly applied onto the {@link CharSequence}.
     *
     * @param context              Context that will be used to resolve resource attributes.
     *                             Generally the same style as to the one passed
     *                             into View constructor.
     * @param attrs                View attributes that will be resolved. Generally will be the same as
     *                             the one passed into View constructor.
     * @param attrIds              The attributes that should be resolved.
     * @return                     {@link CharSequence} array resolved from the {@code attrs} set.
     */
    @Deprecated
    public static CharSequence[] getText(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int[] attrIds) {
        final TypedArray a = context.obtainStyledAttributes(attrs, attrIds);
        try {
            CharSequence[] charSequences = new CharSequence[attrIds.length];
            for (int i = 0; i < attrIds.length; i++) {
                // Each slot is null when its attribute has no resource reference, so the result
                // always has the same length as attrIds.
                charSequences[i] = getText(context, a, i);
            }
            return charSequences;
        } finally {
            // Recycled only after every slot is read, because the per-index lookups use this
            // TypedArray.
            a.recycle();
        }
    }

    /**
     * Allows for a text attribute to be resolved from {@link TypedArray} and loaded from the attributes set. Will make sure
     * that the resolve text styling is properly applied onto the {@link CharSequence}.
     *
     * @param context              Context that will be used to resolve resource attributes.
     *                             Generally the same style as to the one passed
     *                             into View constructor.
     * @param attrs                The attributes that should be resolved.
     * @param index                The index that should be resolved and used for resolution with {@link TypedArray#getResourceId(int, int)}
     * @return                     {@link CharSequence} resolved from the {@code attrs} set.
     */
    @Deprecated
    @Nullable
    public static CharSequence getText(@NonNull Context context, @NonNull TypedArray attrs, int index) {
        // Only resource references are resolved. A missing attribute or a literal value gives -1
        // and so null, and context.getText keeps any styling in the string resource.
        int resourceId = attrs.getResourceId(index, -1);
        if (resourceId != -1) {
            return context.getText(resourceId);
        } else {
            return null;
        }
    }
}
