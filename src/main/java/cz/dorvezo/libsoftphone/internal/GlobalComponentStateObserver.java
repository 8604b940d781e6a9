/*
 * Counts live instances per component class and notifies listeners as those counts change.
 * registerComponent builds a one-shot Completed handle, then increments the class's counter under
 * this object's monitor. Calling complete() on that handle decrements the counter, and the class
 * entry is dropped once it reaches zero. The first instance of a class fires componentAdded then
 * instanceAdded(1), and the last completion fires instanceRemoved(0) then componentRemoved. The
 * count map is guarded by the instance monitor, while the listener set has its own lock and is
 * copied before each dispatch.
 */
package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.ref.Lazy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Allows tracking of components with any state (some components can need untangible states as well),
 * it acts like a reference counter
 */
public final class GlobalComponentStateObserver {
    private final static Log LOG = new Log(GlobalComponentStateObserver.class);
    /**
     * Shared instance created on first get() through the package-private constructor; other code
     * in this package can still build separate observers with their own counts.
     */
    private final static Lazy<GlobalComponentStateObserver> sInstance = Lazy.of(GlobalComponentStateObserver::new);

    /**
     * Maps each registered class to its live instance count; complete() removes an entry when its
     * count reaches zero. Guarded by this object's monitor.
     */
    private final Map<Class<?>, AtomicInteger> mInstanceMap = new HashMap<>();
    /**
     * Listeners kept in insertion order, so dispatch follows subscription order, and a listener
     * added twice is kept once. Guarded by its own monitor, separate from the count map.
     */
    private final Set<ComponentStateObserver> mComponentStateObserverCallbacks = new LinkedHashSet<>();

    GlobalComponentStateObserver() {
    }

    public static GlobalComponentStateObserver getInstance() {
        return sInstance.get();
    }

    /**
     * Registers one instance with no emitter; the caller must keep the returned handle and call
     * complete() to release the instance.
     */
    public Completed registerComponent(Class<?> componentClass) {
        return registerComponentInternal(componentClass, null);
    }

    /**
     * Registers a component; the completion handle is passed to the emitter before the
     * component instance is counted, so it can be completed later from elsewhere.
     *
     * @param componentClass - a tracked non-null component class
     * @param emitter        - completion emitter
     * @return completion handler registration
     */
    public Completed registerComponent(Class<?> componentClass, Consumer<Completed> emitter) {
        Objects.requireNonNull(emitter, "emitter is null");
        return registerComponentInternal(componentClass, emitter);
    }

    private Completed registerComponentInternal(Class<?> componentClass, Consumer<Completed> emitter) {
        Objects.requireNonNull(componentClass, "marker is null");

        // One-shot handle: the flag is flipped atomically before the lock is taken, so repeated or
        // concurrent complete() calls decrement at most once.
        final Completed completion = new Completed() {
            private final AtomicBoolean mCanBeCalled = new AtomicBoolean(true);

            @Override
            public void complete() {
                if (mCanBeCalled.getAndSet(false)) {
                    synchronized (GlobalComponentStateObserver.this) {
                        AtomicInteger count = mInstanceMap.get(componentClass);
                        // No entry means the class is not currently counted, so nothing is
                        // decremented and no event is sent.
                        if (count == null) {
                            return;
                        }
                        int value = count.decrementAndGet();
                        // Events are dispatched while the monitor is held, so listener callbacks
                        // for all classes run one at a time and see counts in the order they
                        // changed.
                        dispatchEvent(observer -> observer.instanceRemoved(componentClass, value));
                        LOG.debug("Removed instance for component " + componentClass.getSimpleName() + " (" + value + ")");
                        // Example: two registrations followed by two completions give
                        // instanceRemoved(1), then instanceRemoved(0) followed by
                        // componentRemoved.
                        if (value == 0) {
                            mInstanceMap.remove(componentClass);
                            dispatchEvent(observer -> observer.componentRemoved(componentClass));
                            LOG.debug("Removed component " + componentClass.getSimpleName());
                        }
                    }
                }
            }
        };

        // The emitter receives the handle before the instance is counted below.
        if (emitter != null) {
            emitter.accept(completion);
        }

        synchronized (this) {
            final AtomicInteger intAtomicInteger = mInstanceMap.get(componentClass);
            // Existing entry: only instanceAdded is fired, with the new count, e.g. 2 for the
            // second registration.
            if (intAtomicInteger != null) {
                int instCount = intAtomicInteger.incrementAndGet();
                dispatchEvent(observer -> observer.instanceAdded(componentClass, instCount));
                LOG.debug("Added instance of component " + componentClass.getSimpleName() + " (" + instCount + ")");
            } else {
                // First instance: the entry is created at 1, and componentAdded fires before
                // instanceAdded(1).
                mInstanceMap.put(componentClass, new AtomicInteger(1));
                dispatchEvent(observer -> observer.componentAdded(componentClass));
                LOG.debug("Added component " + componentClass.getSimpleName());
                dispatchEvent(observer -> observer.instanceAdded(componentClass, 1));
                LOG.debug("Added instance for component " + componentClass.getSimpleName() + " (1)");
            }
        }
        return completion;
    }

    public boolean isAnyActive() {
        synchronized (this) {
            return !mInstanceMap.isEmpty();
        }
    }

    public Set<Class<?>> getActive() {
        synchronized (this) {
            // Returns a copy, so callers can iterate without holding the lock while the map
            // changes.
            return new HashSet<>(mInstanceMap.keySet());
        }
    }

    public boolean isActive(Class<?> componentClass) {
        synchronized (this) {
            AtomicInteger ref = mInstanceMap.get(componentClass);
            // A present entry normally has a positive count because entries are removed at zero;
            // the check still gives false for an entry left at zero.
            return ref != null && ref.get() > 0;
        }
    }

    /**
     * Adds the listener and returns a Disposable that removes it; the listener receives only
     * events dispatched after it was added.
     */
    public Disposable observeComponentStateChanges(ComponentStateObserver listener) {
        Objects.requireNonNull(listener, "listener is null");
        synchronized (mComponentStateObserverCallbacks) {
            mComponentStateObserverCallbacks.add(listener);
        }
        return Disposable.fromRunnable(() -> {
            synchronized (mComponentStateObserverCallbacks) {
                mComponentStateObserverCallbacks.remove(listener);
            }
        });
    }

    /**
     * Snapshots the listeners under their lock and calls them outside it, so a listener may
     * subscribe or dispose during a callback without affecting the current dispatch.
     */
    private void dispatchEvent(Consumer<ComponentStateObserver> consumer) {
        Set<ComponentStateObserver> dispatch;
        synchronized (mComponentStateObserverCallbacks) {
            dispatch = new LinkedHashSet<>(mComponentStateObserverCallbacks);
        }
        for (ComponentStateObserver subject : dispatch) {
            consumer.accept(subject);
        }
    }

    public interface ComponentStateObserver {
        void instanceRemoved(Class<?> componentClass, Integer instanceCount);

        void instanceAdded(Class<?> componentClass, Integer instanceCount);

        /**
         * Last instance has been removed
         *
         * @param componentClass component that has been removed
         */
        void componentRemoved(Class<?> componentClass);

        /**
         * First component instance has been added
         *
         * @param componentClass component that has been added
         */
        void componentAdded(Class<?> componentClass);
    }

    /**
     * Handle returned by registration; empty() gives a no-op handle that touches no counts.
     */
    public interface Completed {

        static Completed empty() {
            return () -> {
            };
        }

        void complete();
    }

    /**
     * Adapter with no-op defaults, so listeners override only the events they need.
     */
    public interface DefaultComponentStateObserver extends ComponentStateObserver {
        @Override
        default void componentAdded(Class<?> componentClass) {
        }

        @Override
        default void componentRemoved(Class<?> componentClass) {
        }

        @Override
        default void instanceAdded(Class<?> componentClass, Integer instanceCount) {
        }

        @Override
        default void instanceRemoved(Class<?> componentClass, Integer instanceCount) {
        }
    }
}
