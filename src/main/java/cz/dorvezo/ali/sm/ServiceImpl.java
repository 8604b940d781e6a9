package cz.dorvezo.ali.sm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import cz.dorvezo.commons.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a service implementation. A service is a {@link Context} (its base context is given by the
 * {@link LifecyclingServiceManager} that runs it) and a {@link LifecycleOwner}: the manager first acquires
 * its dependencies, then creates it, then starts it; it stops and destroys it when released.
 */
public abstract class ServiceImpl<B extends ServiceBase<B>> extends ContextWrapper implements ServiceBase<B>, LifecycleOwner {
    /**
     * createUnsafe skips the main-thread checks of a normal registry, so lifecycle states may be
     * moved from any thread.
     */
    private final LifecycleRegistry mLifecycleRegistry = LifecycleRegistry.createUnsafe(this);
    private final List<Disposable> mDisposeWhenStopped = new ArrayList<>();

    protected ServiceImpl() {
        // There is no base yet, so Context calls cannot work until setBaseContext attaches one.
        super(null);
        mLifecycleRegistry.addObserver((LifecycleEventObserver) (source, event) -> {
            // Disposing runs on stop and again on destroy. The list is cleared each time, so each
            // added disposable runs once.
            if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                disposeAll();
            }
        });
    }

    /**
     * Sets the context the service runs in; a service bound under several interfaces gets the same context again.
     */
    public void setBaseContext(Context base) {
        // attachBaseContext throws when a base is already set, so the same context given again
        // must not reach it.
        if (getBaseContext() != base) {
            attachBaseContext(base);
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    public LifecycleRegistry getLifecycleRegistry() {
        return mLifecycleRegistry;
    }

    /**
     * Called before the service is created, with the resolver of the services it may depend on.
     */
    public abstract void acquireDependencies(@NonNull ServiceResolver<B> resolver);

    public void onServiceStarted() {
    }

    public void onServiceStopped() {
    }

    public void onTrimMemory(int level) {
    }

    public void onLowMemory() {
    }

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    /**
     * Disposes the given disposable when the service is stopped.
     */
    protected void disposeWhenStopped(Disposable disposable) {
        // A disposable added after a stop waits for the next stop or for destroy.
        mDisposeWhenStopped.add(disposable);
    }

    private void disposeAll() {
        for (Disposable disposable : mDisposeWhenStopped) {
            // A disposable that throws here stops the loop before the list is cleared.
            disposable.dispose();
        }
        mDisposeWhenStopped.clear();
    }
}
