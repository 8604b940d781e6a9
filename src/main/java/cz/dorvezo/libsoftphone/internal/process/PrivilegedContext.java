/*
 * Base for service-like objects that are plain ContextWrappers with their own lifecycle. The
 * object is built with no base context until attachContext supplies one. A LifecycleRegistry owned
 * by each instance is driven from this package through getLifecycleRegistry, and an observer maps
 * its create, start, stop and destroy events to the protected hooks that subclasses override. The
 * privilege set passed by a subclass is kept for getPrivileges.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.EnumSet;

/**
 * A conceptual base of the privileged context.
 * <p>
 * The context gives access to all essential system services and instantiates the lifecycle of the service.
 */
public abstract class PrivilegedContext extends ContextWrapper implements LifecycleOwner {

    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    /**
     * The essential privileges used by this context.
     */
    private final EnumSet<Privilege> mPrivileges;

    protected PrivilegedContext(final EnumSet<Privilege> privileges) {
        // No base context exists yet, so system-service and resource calls cannot work until
        // attachContext has run.
        super(null);
        this.mPrivileges = privileges;
        // The create and start hooks run after their log line, and the stop and destroy hooks run
        // before theirs. Hooks only fire when the registry is moved through these states.
        this.mLifecycleRegistry.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull final LifecycleOwner owner) {
                PrivilegedManager.LOG.debug("Created service " + PrivilegedContext.this.getClass().getSimpleName());
                PrivilegedContext.this.onCreate();
            }

            @Override
            public void onStart(@NonNull final LifecycleOwner owner) {
                PrivilegedManager.LOG.info("Started service " + PrivilegedContext.this.getClass().getSimpleName());
                PrivilegedContext.this.onStart();
            }

            @Override
            public void onStop(@NonNull final LifecycleOwner owner) {
                PrivilegedContext.this.onStop();
                PrivilegedManager.LOG.info("Stopped service " + PrivilegedContext.this.getClass().getSimpleName());
            }

            @Override
            public void onDestroy(@NonNull final LifecycleOwner owner) {
                PrivilegedContext.this.onDestroy();
                PrivilegedManager.LOG.debug("Destroyed service " + PrivilegedContext.this.getClass().getSimpleName());
            }
        });
    }

    /**
     * Attaches the base context if none is attached yet.
     *
     * @param base the base context
     */
    final void attachContext(final Context base) {
        // Only the first attach takes effect; later calls with another context are ignored.
        if (getBaseContext() == null) {
            attachBaseContext(base);
        }
    }

    protected final EnumSet<Privilege> getPrivileges() {
        return this.mPrivileges;
    }

    final LifecycleRegistry getLifecycleRegistry() {
        return this.mLifecycleRegistry;
    }

    @NonNull
    @Override
    public final Lifecycle getLifecycle() {
        return this.mLifecycleRegistry;
    }

    /**
     * No-op by default; subclasses override it to react when starting fails for the given
     * privileges and error.
     */
    protected void onStartFailed(EnumSet<Privilege> privileges, Throwable error) {

    }

    protected void onCreate() {

    }

    protected void onStart() {

    }

    protected void onStop() {

    }

    protected void onDestroy() {

    }

}
