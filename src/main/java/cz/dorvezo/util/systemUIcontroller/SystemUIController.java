/*
 * Manages fullscreen mode by hiding the system bars and publishing their sizes so the content can
 * pad itself, with several lifecycle owners able to hold the bars hidden at once. The constructor
 * attaches an insets listener to the content view. That listener publishes the first non-empty
 * system bar insets through LiveData and then detaches. Each hideSystemBars(owner) call hides the
 * bars, registers this controller as that owner's lifecycle observer and adds the owner to a
 * shared set. The bars come back only when the set becomes empty, through restoreSystemBars(owner)
 * or the owner's destruction.
 */
package cz.dorvezo.util.systemUIcontroller;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for the fullscreen mode management.
 * It should be used to hide the system bars.
 * The content will be then displayed behind the system bars.
 * Call restoreSystemBars to quit the fullscreen mode.
 *
 * The content should use insets listener.
 * */
public abstract class SystemUIController implements DefaultLifecycleObserver {
    /**
     * Pixel sizes of the system bars on each edge, read even while the bars are hidden.
     */
    public static class SystemBarsInsets {
        public final int insetLeft;
        public final int insetTop;
        public final int insetRight;
        public final int insetBottom;

        public SystemBarsInsets(int left, int top, int right, int bottom) {
            this.insetLeft = left;
            this.insetTop = top;
            this.insetRight = right;
            this.insetBottom = bottom;
        }

        /**
         * True when at least one edge is above zero; a zero-sized result is treated as "not
         * measured yet" and is not published.
         */
        private boolean hasInsets() {
            return insetLeft > 0 | insetRight > 0 | insetTop > 0 | insetBottom > 0;
        }
    }

    /**
     * Holds the last published insets; it has no value until the listener sees non-empty insets.
     */
    private final MutableLiveData<SystemBarsInsets> mSystemBarsInsets = new MutableLiveData<>();
    /**
     * Owners currently asking for hidden bars; being a set, an owner that hides twice still needs
     * only one restore.
     */
    private final Set<LifecycleOwner> mHideSystemBarsOwners = new HashSet<>();

    public SystemUIController() {
        // This calls the abstract getContentView from the constructor, so subclasses must return a
        // usable view before their own constructor body has run.
        initializeInsets();
    }

    public abstract View getContentView();

    protected abstract void hideSystemBars();
    protected abstract void restoreSystemBars();

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Destroyed owners release their hold automatically, so a screen that never calls
        // restoreSystemBars still cannot keep the bars hidden forever.
        restoreSystemBars(owner);
    }

    /**
     * Listen to system bars insets of the content view and publish them once non-empty insets arrive.
     */
    private void initializeInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(getContentView(), (view, compat) -> {
            SystemBarsInsets insets = createSystemBarsInsets(compat);
            // Until non-empty insets arrive, the listener stays attached and keeps consuming
            // insets, so later dispatches are retried.
            if (insets.hasInsets()) {
                mSystemBarsInsets.setValue(insets);
                // Removing the listener after the first publish means later changes such as
                // rotation are not republished.
                ViewCompat.setOnApplyWindowInsetsListener(view, null);
            }
            // Returning CONSUMED stops the insets from reaching the view's children while the
            // listener is attached.
            return WindowInsetsCompat.CONSUMED;
        });
        // Insets are only dispatched to an attached view, so a detached view waits for attachment
        // before the request is made.
        if (getContentView().isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(getContentView());
        } else {
            getContentView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The one-shot listener removes itself so re-attaching the view does not
                    // request insets again.
                    v.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
        }
    }

    private SystemBarsInsets createSystemBarsInsets(androidx.core.view.WindowInsetsCompat compat) {
        // Ignoring visibility gives the full bar sizes even when the bars are hidden, which is
        // what content drawn behind them needs.
        Insets systemBar = compat.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
        return new SystemBarsInsets(systemBar.left, systemBar.top, systemBar.right, systemBar.bottom);
    }

    /**
     * @return LiveData with insets the content needs to apply to stay compatible with theme
     */
    public LiveData<SystemBarsInsets> hideSystemBars(LifecycleOwner lifecycleOwner) {
        // The subclass hide runs on every call, even when another owner already keeps the bars
        // hidden.
        hideSystemBars();
        lifecycleOwner.getLifecycle().addObserver(this);
        mHideSystemBarsOwners.add(lifecycleOwner);
        return mSystemBarsInsets;
    }

    /**
     * Bring back system bars once all owners restore them
     */
    public void restoreSystemBars(LifecycleOwner lifecycleOwner) {
        // Example: owners A and B hide the bars; restoring A leaves {B} so bars stay hidden;
        // restoring B empties the set and the subclass restore runs. Restoring an owner that never
        // hid also triggers the restore when the set is already empty.
        lifecycleOwner.getLifecycle().removeObserver(this);
        mHideSystemBarsOwners.remove(lifecycleOwner);
        if(mHideSystemBarsOwners.isEmpty()) {
            restoreSystemBars();
        }
    }

    /**
     * @param overlay When set to true the app would be displayed behind the statusBars
     */
    protected void setSystemBarsOverlay(Window window, boolean overlay) {
        // Overlay true turns off decor fitting, so the content is laid out under the status and
        // navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, !overlay);
    }

    protected void setSystemBarsTransparent(Window window, int systemBars) {
        // Only an exact match of one of the three type masks has an effect; any other combination
        // of types leaves both colours unchanged.
        if (systemBars == WindowInsetsCompat.Type.statusBars()) {
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (systemBars == WindowInsetsCompat.Type.navigationBars()) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (systemBars == WindowInsetsCompat.Type.systemBars()) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    protected void hideSystemBars(Window window, int systemBars) {
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, getContentView());
        // With this behaviour a swipe from the edge shows the bars temporarily and they hide again
        // without restoring the controller's state.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(systemBars);
    }
    protected void showSystemBars(Window window, int systemBars) {
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, getContentView());
        insetsController.show(systemBars);
    }
}
