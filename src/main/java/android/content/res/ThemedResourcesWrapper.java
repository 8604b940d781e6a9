/*
 * Wraps an existing Resources object so it can stand in wherever a Resources is expected, while
 * the lookups below are answered by the wrapped instance instead of the superclass. The
 * constructor gives the superclass the wrapped object's class loader, points this instance at the
 * same implementation object, and only then stores the wrapped instance. Configuration updates go
 * to the superclass first and then to the wrapped instance once it is set. Subclasses reach the
 * wrapped instance through getBaseResources.
 */
package android.content.res;

import android.content.res.loader.ResourcesLoader;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.AnimatorRes;
import androidx.annotation.BoolRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.FractionRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.XmlRes;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ThemedResourcesWrapper extends Resources {
    /**
     * Wrapped instance that receives the forwarded calls; it is still null while the superclass
     * constructor runs, because it is assigned only after super() returns.
     */
    private final Resources mResources;

    /**
     * resources must be non-null: it is dereferenced before any field is set, so null fails with a
     * NullPointerException at the getClassLoader call.
     */
    public ThemedResourcesWrapper(@NonNull Resources resources) {
        super(resources.getClassLoader());
        // Sharing the wrapped object's implementation means superclass code that reads the
        // implementation directly, rather than through these overrides, resolves against the same
        // data as the wrapped instance.
        setImpl(resources.getImpl());
        // Assigned last, so any override reached from the superclass constructor sees a null
        // field; updateConfiguration is guarded for that case.
        mResources = resources;
    }

    /**
     * The caller's theme, null included, is passed through unchanged; this wrapper adds no theme
     * of its own.
     */
    @Override
    public @NonNull ColorStateList getColorStateList(int id, @Nullable Theme theme) throws NotFoundException {
        return mResources.getColorStateList(id, theme);
    }

    @Override
    public float getFloat(@DimenRes int id) {
        return mResources.getFloat(id);
    }

    @Override
    public @ColorInt int getColor(int id, @Nullable Theme theme) throws NotFoundException {
        return mResources.getColor(id, theme);
    }

    /**
     * Loader changes go only to the wrapped instance; the superclass method is not called, so no
     * separate change is made through this object.
     */
    @Override
    public void removeLoaders(ResourcesLoader... loaders) {
        mResources.removeLoaders(loaders);
    }

    @Override
    public void addLoaders(ResourcesLoader... loaders) {
        mResources.addLoaders(loaders);
    }

    @Override
    public Typeface getFont(int id) throws NotFoundException {
        return mResources.getFont(id);
    }

    @Override
    public @NonNull CharSequence getText(int id) throws NotFoundException {
        return mResources.getText(id);
    }

    @Override
    public @NonNull CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        return mResources.getQuantityText(id, quantity);
    }

    @Override
    public @NonNull String getString(int id) throws NotFoundException {
        return mResources.getString(id);
    }

    @Override
    public @NonNull String getString(int id, Object... formatArgs) throws NotFoundException {
        return mResources.getString(id, formatArgs);
    }

    @Override
    public @NonNull String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        return mResources.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public @NonNull String getQuantityString(int id, int quantity) throws NotFoundException {
        return mResources.getQuantityString(id, quantity);
    }

    /**
     * Unlike getText(int), this overload takes a fallback def, and whatever the wrapped instance
     * returns for a missing id, null included, is handed back unchanged.
     */
    @Override
    public CharSequence getText(int id, @Nullable CharSequence def) {
        return mResources.getText(id, def);
    }

    @Override
    public @NonNull CharSequence[] getTextArray(int id) throws NotFoundException {
        return mResources.getTextArray(id);
    }

    @Override
    public @NonNull String[] getStringArray(int id) throws NotFoundException {
        return mResources.getStringArray(id);
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        return mResources.getIntArray(id);
    }

    @Override
    public @NonNull TypedArray obtainTypedArray(int id) throws NotFoundException {
        return mResources.obtainTypedArray(id);
    }

    @Override
    public float getDimension(@DimenRes int id) throws NotFoundException {
        return mResources.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(@DimenRes int id) throws NotFoundException {
        return mResources.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(@DimenRes int id) throws NotFoundException {
        return mResources.getDimensionPixelSize(id);
    }

    @Override
    public float getFraction(@FractionRes int id, int base, int pbase) {
        return mResources.getFraction(id, base, pbase);
    }

    /**
     * The themeless overload is forwarded as-is rather than mapped to the theme-taking one, so the
     * wrapped instance decides which theme, if any, applies.
     */
    @Override
    public Drawable getDrawable(@DrawableRes int id) throws NotFoundException {
        return mResources.getDrawable(id);
    }

    @Override
    public Drawable getDrawable(@DrawableRes int id, @Nullable Theme theme) throws NotFoundException {
        return mResources.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(@DrawableRes int id, int density) throws NotFoundException {
        return mResources.getDrawableForDensity(id, density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, @Nullable Theme theme) {
        return mResources.getDrawableForDensity(id, density, theme);
    }

    @Override
    public Movie getMovie(int id) throws NotFoundException {
        return mResources.getMovie(id);
    }

    @Override
    public @ColorInt int getColor(@ColorRes int id) throws NotFoundException {
        return mResources.getColor(id);
    }

    @Override
    public @NonNull ColorStateList getColorStateList(@ColorRes int id) throws NotFoundException {
        return mResources.getColorStateList(id);
    }

    @Override
    public boolean getBoolean(@BoolRes int id) throws NotFoundException {
        return mResources.getBoolean(id);
    }

    @Override
    public int getInteger(@IntegerRes int id) throws NotFoundException {
        return mResources.getInteger(id);
    }

    @Override
    public @NonNull XmlResourceParser getLayout(@LayoutRes int id) throws NotFoundException {
        return mResources.getLayout(id);
    }

    @Override
    public @NonNull XmlResourceParser getAnimation(@AnimatorRes int id) throws NotFoundException {
        return mResources.getAnimation(id);
    }

    @Override
    public @NonNull XmlResourceParser getXml(@XmlRes int id) throws NotFoundException {
        return mResources.getXml(id);
    }

    @Override
    public @NonNull InputStream openRawResource(@RawRes int id) throws NotFoundException {
        return mResources.openRawResource(id);
    }

    /**
     * value is filled by the wrapped instance as part of the call, so the caller can read it
     * afterwards.
     */
    @Override
    public @NonNull InputStream openRawResource(@RawRes int id, TypedValue value) throws NotFoundException {
        return mResources.openRawResource(id, value);
    }

    @Override
    public @NonNull AssetFileDescriptor openRawResourceFd(@RawRes int id) throws NotFoundException {
        return mResources.openRawResourceFd(id);
    }

    /**
     * outValue is filled in place by the wrapped instance, and resolveRefs is passed through so
     * reference chains are followed or not exactly as the wrapped instance would.
     */
    @Override
    public void getValue(int id, @NonNull TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        mResources.getValue(id, outValue, resolveRefs);
    }

    @Override
    public void getValueForDensity(int id, int density, @NonNull TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        mResources.getValueForDensity(id, density, outValue, resolveRefs);
    }

    @Override
    public void getValue(@NonNull String name, @NonNull TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        mResources.getValue(name, outValue, resolveRefs);
    }

    /**
     * The TypedArray comes from the wrapped instance, so the caller still recycles it as usual.
     */
    @Override
    public @NonNull TypedArray obtainAttributes(@Nullable AttributeSet set, @NonNull int[] attrs) {
        return mResources.obtainAttributes(set, attrs);
    }

    /**
     * The superclass update runs first and unconditionally, so it also happens when the call comes
     * from the superclass constructor before the wrapped instance exists.
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
        // This often gets called during the Resources super() constructor before {@link mResources} is set.
        if (mResources != null) {
            // With the null check, a call made during construction updates only the superclass
            // side; afterwards both receive the same config and metrics, superclass first.
            mResources.updateConfiguration(config, metrics);
        }
    }

    /**
     * Metrics and configuration are read from the wrapped instance, not from the superclass state
     * changed in updateConfiguration.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        return mResources.getDisplayMetrics();
    }

    @Override
    public Configuration getConfiguration() {
        return mResources.getConfiguration();
    }

    /**
     * Forwarded so names resolve against the wrapped instance; Resources returns 0 when no
     * identifier matches.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return mResources.getIdentifier(name, defType, defPackage);
    }

    @Override
    public @NonNull String getResourceName(int resid) throws NotFoundException {
        return mResources.getResourceName(resid);
    }

    @Override
    public @NonNull String getResourcePackageName(int resid) throws NotFoundException {
        return mResources.getResourcePackageName(resid);
    }

    @Override
    public @NonNull String getResourceTypeName(int resid) throws NotFoundException {
        return mResources.getResourceTypeName(resid);
    }

    @Override
    public @NonNull String getResourceEntryName(int resid) throws NotFoundException {
        return mResources.getResourceEntryName(resid);
    }

    /**
     * The wrapped instance advances parser as it reads and fills outBundle in place; nothing is
     * returned.
     */
    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws XmlPullParserException, IOException {
        mResources.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
        mResources.parseBundleExtra(tagName, attrs, outBundle);
    }

    /**
     * Lets a subclass defer to the wrapped instance directly without recursing back through this
     * wrapper's overrides.
     */
    protected Resources getBaseResources() {
        return mResources;
    }
}
