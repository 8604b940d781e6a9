package cz.dorvezo.ali.sm;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

/**
 * {@link ComponentCallbacks2} with default, empty implementations, so that only the needed callbacks are written.
 */
public interface DefaultComponentCallbacks2 extends ComponentCallbacks2 {
    /**
     * These empty defaults let an implementer override only the callbacks it needs from the three
     * that Android delivers.
     */
    @Override
    default void onTrimMemory(int level) {
    }

    @Override
    default void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    default void onLowMemory() {
    }
}
