package android.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The context a WebView is created with: it keeps the wrapped context (an Activity)
 * but serves plain platform {@link Resources} instead of the app's string-translating
 * ones, since the WebView provider looks its own resources up there.
 */
public class WebViewContextWrapper extends ContextWrapper {
    private final Resources mResources;

    private WebViewContextWrapper(Context base) {
        super(base);
        // A configuration context made from the base's own configuration serves the platform's
        // Resources, so density, locale and night mode still match the activity.
        mResources = base.createConfigurationContext(base.getResources().getConfiguration()).getResources();
    }

    public static Context wrap(Context context) {
        // An already wrapped context is returned as it is, so wrapping never nests.
        return context instanceof WebViewContextWrapper ? context : new WebViewContextWrapper(context);
    }

    @Override
    public Resources getResources() {
        return mResources;
    }

    @Override
    public AssetManager getAssets() {
        return mResources.getAssets();
    }
}
