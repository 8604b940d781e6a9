package cz.dorvezo.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.ResourceInjectMixin;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateWrapper;
import androidx.core.view.LayoutInflaterCompat;

/**
 * The delegate of themed activities. It is the layout inflater's view factory: the texts of the
 * views it creates are set again through the activity's resources, so that the app's
 * translations win over what the inflater read; and menus are inflated the same way.
 */
public class ThemedAppCompatDelegate extends AppCompatDelegateWrapper implements ResourceInjectMixin, LayoutInflater.Factory2 {
    private final AppCompatActivity mActivity;
    private MenuInflater mMenuInflater;

    public ThemedAppCompatDelegate(@NonNull AppCompatActivity activity, @NonNull AppCompatDelegate delegate) {
        super(delegate);
        mActivity = activity;
    }

    @Override
    public void installViewFactory() {
        final LayoutInflater inflater = LayoutInflater.from(mActivity);
        // A LayoutInflater takes a factory only once. An existing factory is left in place, and
        // the wrapped delegate's installation runs instead.
        if (inflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(inflater, this);
        } else {
            super.installViewFactory();
        }
    }

    @Override
    public View createView(@Nullable View parent, String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // AppCompat creates the view first, then the texts are set again through the activity's
        // resources.
        return injectResources(super.createView(parent, name, context, attrs), name, context, attrs);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return createView(parent, name, context, attrs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The older Factory form has no parent, so null is passed on as the parent.
        return onCreateView(null, name, context, attrs);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Created on first use and then reused, wrapping the wrapped delegate's own menu inflater.
        if (mMenuInflater == null) {
            mMenuInflater = new MenuInflaterWrapper(mActivity, super.getMenuInflater());
        }
        return mMenuInflater;
    }
}
