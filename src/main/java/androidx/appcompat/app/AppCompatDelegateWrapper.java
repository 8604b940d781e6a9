/*
 * Passes an AppCompatDelegate's work unchanged to another delegate, so a subclass can override
 * only the calls it wants to change and leave the rest to the wrapped one. The wrapper keeps no
 * state of its own: the action bar, content views, night mode and lifecycle all live in the
 * wrapped delegate, reached through its one field. Calls reach that delegate in the order the host
 * makes them, with no checks or reordering added. The host must therefore drive the wrapper
 * exactly as it would drive the wrapped delegate.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

/**
 * An {@link AppCompatDelegate} that forwards every call to a wrapped delegate.
 * It lives in this package because the constructor of {@link AppCompatDelegate} is package private.
 */
public class AppCompatDelegateWrapper extends AppCompatDelegate {
    /**
     * Set once and never replaced. The constructor does not check it, so a null delegate only
     * shows up as a NullPointerException on the first forwarded call.
     */
    private final AppCompatDelegate mDelegate;

    public AppCompatDelegateWrapper(@NonNull AppCompatDelegate delegate) {
        mDelegate = delegate;
    }

    @Nullable
    @Override
    public ActionBar getSupportActionBar() {
        return mDelegate.getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        mDelegate.setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mDelegate.getMenuInflater();
    }

    /**
     * Lifecycle calls from onCreate through onDestroy are passed on one for one, with nothing done
     * before or after. A subclass that overrides one of them must call super, or the wrapped
     * delegate never sees that step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        mDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        mDelegate.onStart();
    }

    @Override
    public void onStop() {
        mDelegate.onStop();
    }

    @Override
    public void onPostResume() {
        mDelegate.onPostResume();
    }

    @Override
    public void setTheme(int themeResId) {
        mDelegate.setTheme(themeResId);
    }

    /**
     * The result is typed only by the caller's T. Because of erasure, a wrong T fails with a
     * ClassCastException where the caller uses the result, not inside this method.
     */
    @Nullable
    @Override
    public <T extends View> T findViewById(int id) {
        return mDelegate.findViewById(id);
    }

    @Override
    public void setContentView(View v) {
        mDelegate.setContentView(v);
    }

    @Override
    public void setContentView(int resId) {
        mDelegate.setContentView(resId);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        mDelegate.setContentView(v, lp);
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        mDelegate.addContentView(v, lp);
    }

    /**
     * The deprecated form is forwarded as it is; the annotation only silences the deprecation
     * warning on the override.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void attachBaseContext(Context context) {
        mDelegate.attachBaseContext(context);
    }

    /**
     * The host attaches whatever context the wrapped delegate returns here, so that context, not
     * the one passed in, is what the activity ends up with.
     */
    @NonNull
    @Override
    public Context attachBaseContext2(@NonNull Context context) {
        return mDelegate.attachBaseContext2(context);
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        mDelegate.setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu() {
        mDelegate.invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        mDelegate.onDestroy();
    }

    @Nullable
    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return mDelegate.getDrawerToggleDelegate();
    }

    @Override
    public boolean requestWindowFeature(int featureId) {
        return mDelegate.requestWindowFeature(featureId);
    }

    @Override
    public boolean hasWindowFeature(int featureId) {
        return mDelegate.hasWindowFeature(featureId);
    }

    @Nullable
    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        return mDelegate.startSupportActionMode(callback);
    }

    @Override
    public void installViewFactory() {
        mDelegate.installViewFactory();
    }

    @Override
    public View createView(@Nullable View parent, String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return mDelegate.createView(parent, name, context, attrs);
    }

    @Override
    public void setHandleNativeActionModesEnabled(boolean enabled) {
        mDelegate.setHandleNativeActionModesEnabled(enabled);
    }

    @Override
    public boolean isHandleNativeActionModesEnabled() {
        return mDelegate.isHandleNativeActionModesEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mDelegate.onSaveInstanceState(outState);
    }

    @Override
    public boolean applyDayNight() {
        return mDelegate.applyDayNight();
    }

    @Override
    public void setOnBackInvokedDispatcher(@Nullable OnBackInvokedDispatcher dispatcher) {
        mDelegate.setOnBackInvokedDispatcher(dispatcher);
    }

    /**
     * This method is package-private in AppCompatDelegate, so it can be overridden only from
     * inside this package.
     */
    @Override
    boolean applyAppLocales() {
        return mDelegate.applyAppLocales();
    }

    /**
     * Code that asks the wrapper for its context gets the same object as code that asks the
     * wrapped delegate.
     */
    @NonNull
    @Override
    public Context getContextForDelegate() {
        return mDelegate.getContextForDelegate();
    }

    /**
     * The wrapped delegate stores the night mode, and getLocalNightMode below reads it back from
     * there. A mode set through either object is therefore seen through both.
     */
    @Override
    public void setLocalNightMode(int mode) {
        mDelegate.setLocalNightMode(mode);
    }

    @Override
    public int getLocalNightMode() {
        return mDelegate.getLocalNightMode();
    }
}
