/*
 * Keeps one implementation per service class and moves them all together through Initialized,
 * Registered and Started. Services are registered while Initialized. concludeRegistrationAndStart
 * then creates every service, letting each acquire dependencies through the resolver, before
 * starting any; it also hooks memory and configuration callbacks that are passed on to every
 * service, and ends in Started. release stops and destroys the created services, clears the
 * registry and returns to Initialized. has and get answer only once Started, while hasInternal and
 * getInternal already answer from Registered on.
 */
package cz.dorvezo.ali.sm;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class LifecyclingServiceManager<Base extends ServiceBase<Base>, Impl extends ServiceImpl<Base>> implements MutableServiceManager<Base, Impl> {
    private static final Log LOG = new Log(LifecyclingServiceManager.class);

    /**
     * Keyed by the class passed to register, not the implementation's runtime class, so lookups
     * must use that exact class. ConcurrentHashMap gives no iteration order, so create, start and
     * stop do not follow registration order.
     */
    private final Map<Class<?>, ServiceImpl<Base>> mInstances = new ConcurrentHashMap<>();
    private final ServiceResolver<Base> mServiceResolver;
    private State mState = State.Initialized;
    /**
     * Placeholder until concludeRegistrationAndStart replaces it with one that unregisters the
     * component callbacks; release disposes whichever one is current.
     */
    private Disposable mComponentCallbacksDisposable = Disposable.disposed();

    public LifecyclingServiceManager(ServiceResolver<Base> resolver) {
        // With no resolver given, lookups go to getInternal, which already works in Registered
        // state. This lets services resolve each other while being created, before has and get
        // would answer.
        mServiceResolver = Objects.requireNonNullElseGet(resolver, () -> new ServiceResolver<>() {
            @Override
            public @NonNull <T extends Base> T getService(@NonNull Class<T> serviceClass) {
                return getInternal(serviceClass);
            }
        });

    }

    public LifecyclingServiceManager() {
        this(null);
    }

    public ServiceResolver<Base> getServiceResolver() {
        return mServiceResolver;
    }

    public State getState() {
        return mState;
    }

    @Override
    public <T extends Base> boolean has(@NonNull Class<T> serviceClass) {
        if (!mState.isAtLeast(State.Started)) {
            return false;
        }
        return hasInternal(serviceClass);
    }

    public <T extends Base> boolean hasInternal(@NonNull Class<T> serviceClass) {
        if (!mState.isAtLeast(State.Registered)) {
            return false;
        }
        return mInstances.containsKey(serviceClass);
    }

    @Override
    public <T extends Base> @NonNull T get(@NonNull Class<T> serviceClass) {
        if (!mState.isAtLeast(State.Started)) {
            throw new ServiceRetrievalException("Cannot get service " + serviceClass.getSimpleName() + " before services are started");
        }
        return getInternal(serviceClass);
    }

    public @NonNull <T extends Base> T getInternal(@NonNull Class<T> serviceClass) {
        if (!mState.isAtLeast(State.Registered)) {
            throw new ServiceRetrievalException("Cannot get service " + serviceClass.getSimpleName() + " before registration is concluded");
        }
        // A missing class gives null from the map, cast returns null, and the exception below is
        // thrown. A value of the wrong type is caught as ClassCastException and ends the same way.
        ServiceBase instance = mInstances.get(serviceClass);
        try {
            T cast = serviceClass.cast(instance);
            if (cast != null) {
                return cast;
            }
        } catch (ClassCastException ignored) {
        }
        throw new ServiceRetrievalException("Failed to find service " + serviceClass.getName());
    }

    @Override
    public <T extends Base> void register(@NonNull Class<T> serviceClass, Impl service) {
        // A null service already fails isInstance in assertCanRegister, so it is rejected with
        // ServiceRegistrationException before requireNonNull is reached.
        assertCanRegister(serviceClass, service);
        mInstances.put(serviceClass, Objects.requireNonNull(service));
        LOG.debug("Registered service %s", serviceClass.getSimpleName());
    }

    private <T extends Base> void assertCanRegister(@NonNull Class<T> serviceClass, Impl service) {
        if (mState.isAtLeast(State.Registered)) {
            throw new ServiceRegistrationException("Cannot register service " + serviceClass.getSimpleName() + " after registration has concluded");
        }
        if (mInstances.containsKey(serviceClass)) {
            throw new ServiceRegistrationException("Service " + serviceClass.getSimpleName() + " already registered");
        }
        if (!serviceClass.isInstance(service)) {
            throw new ServiceRegistrationException("Service " + serviceClass.getSimpleName() + " has invalid instance");
        }
    }

    public void concludeRegistrationAndStart(Context baseContext) {
        if (mState.isAtLeast(State.Registered)) {
            throw new ServiceRegistrationException("Registration already concluded");
        }
        // Switched to Registered before creation so acquireDependencies can use getInternal
        // through the resolver, while has and get still refuse until the end.
        mState = State.Registered;
        // Every service gets the base context before any of them is created.
        for (ServiceImpl<Base> value : mInstances.values()) {
            value.setBaseContext(baseContext);
        }

        Instant timeStart = Instant.now();
        // all services are created first, then all of them are started
        for (Map.Entry<Class<?>, ServiceImpl<Base>> entry : mInstances.entrySet()) {
            if (entry.getValue().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                LOG.debug("Skipping creation of service " + entry.getKey().getSimpleName());
                continue;
            }
            LOG.debug("Creating service " + entry.getKey().getSimpleName());
            // Dependencies are acquired before ON_CREATE. A dependency looked up here may not be
            // created yet, since creation follows map order.
            entry.getValue().acquireDependencies(mServiceResolver);
            entry.getValue().getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        for (Map.Entry<Class<?>, ServiceImpl<Base>> entry : mInstances.entrySet()) {
            if (entry.getValue().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                LOG.debug("Skipping start of service " + entry.getKey().getSimpleName());
                continue;
            }
            LOG.debug("Starting service " + entry.getKey().getSimpleName());
            // onServiceStarted runs before ON_START, so lifecycle observers see STARTED only after
            // the hook has finished.
            entry.getValue().onServiceStarted();
            entry.getValue().getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        Instant timeEnd = Instant.now();

        ComponentCallbacks2 componentCallbacks2 = getComponentCallbacks();
        baseContext.registerComponentCallbacks(componentCallbacks2);
        mComponentCallbacksDisposable = Disposable.fromRunnable(() -> baseContext.unregisterComponentCallbacks(componentCallbacks2));

        // Set only after every step has succeeded. If a service throws above, the state stays
        // Registered and a second call fails with "Registration already concluded".
        mState = State.Started;
        LOG.debug("Service initialization took %s ms", Duration.between(timeStart, timeEnd).toMillis());
    }

    public void release() {
        // Callbacks are unregistered first so no memory or configuration event reaches a service
        // while it is being torn down.
        mComponentCallbacksDisposable.dispose();

        Instant timeStart = Instant.now();
        if (mState.isAtLeast(State.Registered)) {

            for (Map.Entry<Class<?>, ServiceImpl<Base>> entry : mInstances.entrySet()) {
                // Services that never reached CREATED, for example when start failed part way, are
                // skipped rather than sent stop and destroy events.
                if (!entry.getValue().getLifecycleRegistry().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    LOG.debug("Skipping stopping of service " + entry.getKey().getSimpleName());
                    continue;
                }
                LOG.debug("Stopping service " + entry.getKey().getSimpleName());
                entry.getValue().getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                entry.getValue().onServiceStopped();
                entry.getValue().getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            }
        }
        Instant timeEnd = Instant.now();

        // Clearing the map and returning to Initialized lets new services be registered and
        // started again on the same manager.
        mInstances.clear();
        mState = State.Initialized;

        LOG.debug("Released services in %s ms", Duration.between(timeStart, timeEnd).toMillis());
    }

    private ComponentCallbacks2 getComponentCallbacks() {
        return new DefaultComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Callbacks that arrive before Started, or after release has reset the state, are
                // ignored.
                if (!mState.isAtLeast(State.Started)) {
                    return;
                }
                for (ServiceImpl<Base> value : mInstances.values()) {
                    value.onTrimMemory(level);
                }
            }

            @Override
            public void onConfigurationChanged(@NonNull Configuration newConfig) {
                if (!mState.isAtLeast(State.Started)) {
                    return;
                }
                for (ServiceImpl<Base> value : mInstances.values()) {
                    value.onConfigurationChanged(newConfig);
                }
            }

            @Override
            public void onLowMemory() {
                if (!mState.isAtLeast(State.Started)) {
                    return;
                }
                for (ServiceImpl<Base> value : mInstances.values()) {
                    value.onLowMemory();
                }
            }
        };

    }

    public enum State {
        Initialized, // registration not concluded
        Registered, // registration concluded, services not yet started
        Started;

        public boolean isAtLeast(State instantiationState) {
            // Compares declaration order, so reordering the constants changes every state check;
            // e.g. Registered.isAtLeast(Started) is 1 >= 2, which is false.
            return this.compareTo(instantiationState) >= 0;
        }
    }

}
