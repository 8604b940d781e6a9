/*
 * Tracks each started PrivilegedContext with the service classes its privileges map to, and asks
 * ServiceConnectionOwner to bind or unbind services as contexts come and go. start records a
 * context and binds what is missing, and stop forgets it and unbinds what no remaining context
 * needs. Lifecycles follow the owner's connected-bindings LiveData: a context is STARTED while
 * every service it needs is connected, otherwise CREATED. Bind failures push affected contexts
 * back, report onStartFailed and drop them, while restart broadcasts go to listeners targeting the
 * restarted privilege.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import cz.dorvezo.libsoftphone.internal.util.StandbyBucketUtil;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Keeps the services needed by the started privileged contexts bound and
 * moves each context's lifecycle according to the connected services.
 */
final class PrivilegedContextHolder {

    /**
     * Service providing each privilege.
     */
    private static final Map<Class<? extends ServiceBundle.ServiceBase>, Privilege> POSSIBLE_SERVICES = Map.of(
            ServiceBundle.PhoneCallService.class, Privilege.PhoneCall,
            ServiceBundle.MicrophoneService.class, Privilege.Microphone,
            ServiceBundle.LocationService.class, Privilege.Location
    );

    private final ServiceConnectionOwner mServiceConnectionOwner;
    /**
     * Listeners for onRestarted, called in registration order; registering the same listener twice
     * keeps one entry.
     */
    private final Set<PrivilegeServiceListener> mServiceListeners = new LinkedHashSet<>();
    /**
     * For each started context, the service classes its privileges require; the union of all
     * values is what should stay bound. Entries leave on stop or on a failed bind.
     */
    private final Map<PrivilegedContext, Set<Class<? extends ServiceBundle.ServiceBase>>> mContexts = new HashMap<>();
    private final Context mContext;

    public PrivilegedContextHolder(@NonNull Context context,
                                   @NonNull ServiceConnectionOwner owner) {
        mContext = context;
        mServiceConnectionOwner = owner;

        // Every change of the connected set re-evaluates all lifecycles, so a context reaches
        // STARTED later, when its last service connects, not inside start().
        mServiceConnectionOwner.getConnectedBindings().observeForever(this::updateContextStates);
        mServiceConnectionOwner.registerListener(new ServiceListener() {
            @Override
            public void onRestarted(ComponentName name) {
                try {
                    // A component that is not one of the three mapped services yields null and
                    // nothing is sent; a class that cannot be loaded throws and is ignored below.
                    var restarted = POSSIBLE_SERVICES.get(Class.forName(name.getClassName()));
                    // Example: a restart of LocationService reaches only listeners whose
                    // getTargetPrivileges() contains Location.
                    Optional.ofNullable(restarted)
                            .ifPresent(p -> mServiceListeners.stream()
                                    .filter(l -> l.getTargetPrivileges().contains(p))
                                    .forEach(l -> l.onRestarted(p)));
                } catch (final Exception ignored) {
                }
            }

            @Override
            public void onFailedBind(@NonNull ComponentName name,
                                     @Nullable Throwable cause) {
                // Contexts are removed after the loop, since removing from mContexts while
                // iterating its entry set would throw ConcurrentModificationException.
                var finished = new HashSet<PrivilegedContext>();
                // ask each context loosing privileges if it was targeting
                // the failed target component.
                for (var entry : mContexts.entrySet()) {
                    var affectedPrivileges = new HashSet<Privilege>();
                    // Each element is a required service class; its fully qualified name is
                    // compared with the failed component's class name, and a match is mapped back
                    // to its Privilege.
                    for (var privilege : entry.getValue()) {
                        var targetCn = name.getClassName();
                        var service = privilege.getName();
                        if (targetCn.equals(service)) {
                            affectedPrivileges.add(POSSIBLE_SERVICES.get(privilege));
                        }
                    }

                    if (affectedPrivileges.isEmpty()) {
                        // target component is not being used by the current
                        // loosing context. skipping it.
                        continue;
                    }

                    var context = entry.getKey();
                    finished.add(context);

                    var registry = context.getLifecycleRegistry();
                    PrivilegedManager.LOG.warning("Failed to bind to " + ComponentNameUtil.getSimpleName(name) + " for " + context.getClass().getSimpleName() + " for privileges " + affectedPrivileges.stream().map(Enum::name).collect(Collectors.joining(", ")) + ". Current state: " + registry.getCurrentState());
                    // Only a context at CREATED or above, such as STARTED, is lowered; one still
                    // INITIALIZED or already DESTROYED is left unchanged.
                    if (registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        PrivilegedManager.LOG.info("Resetting state to CREATED");
                        registry.setCurrentState(Lifecycle.State.CREATED);
                    }
                    // affectedPrivileges is non-empty here because of the check above, which
                    // EnumSet.copyOf needs when given a plain collection.
                    context.onStartFailed(EnumSet.copyOf(affectedPrivileges), cause);
                }

                finished.forEach(mContexts::remove);

                // With the failed contexts gone, services no remaining context needs are unbound.
                downgradeContext();
            }
        });
    }

    /**
     * Creates the context, records its services, attaches the Android context and binds any
     * missing service. Returns null when a bind is refused or throws; a failed bind also
     * dispatches onFailedBind synchronously, so the context gets onStartFailed before null is
     * returned. On success the context may still be CREATED until its services connect.
     */
    @Nullable
    public <T extends PrivilegedContext> T start(@NonNull Supplier<T> providedContext) {
        var context = providedContext.get();
        var systemServices = getTargetServices(context.getPrivileges());
        // Must be recorded before upgradeContext, which binds from the union of mContexts values.
        mContexts.put(context, systemServices);
        context.attachContext(mContext);
        logTargetPrivileges();
        StandbyBucketUtil.logCurrentStandbyBucket(mContext, true);
        if (!upgradeContext()) {
            mContexts.remove(context);
            downgradeContext();
            return null;
        }
        return context;
    }

    /**
     * Throws if the context was never started or was already dropped after a failed bind. Removal
     * precedes downgradeContext so its services count as unneeded: with A needing PhoneCall and
     * Microphone and B needing Microphone, stopping A unbinds only PhoneCallService.
     */
    public void stop(@NonNull PrivilegedContext context) throws RuntimeException {
        if (!mContexts.containsKey(context)) {
            throw new RuntimeException("Context not found");
        }
        mContexts.remove(context);
        context.getLifecycleRegistry().setCurrentState(Lifecycle.State.DESTROYED);
        logTargetPrivileges();
        StandbyBucketUtil.logCurrentStandbyBucket(mContext, true);
        downgradeContext();
    }

    public void registerListener(PrivilegeServiceListener listener) {
        mServiceListeners.add(listener);
    }

    public void unregisterListener(PrivilegeServiceListener listener) {
        mServiceListeners.remove(listener);
    }

    /**
     * Write into the logcat which privileges are targeted
     */
    private void logTargetPrivileges() {
        // Collected into a set, so the logged order of names is unspecified.
        var simpleNames = getTargetComponentNames().stream()
                .map(ComponentNameUtil::getSimpleName)
                .collect(Collectors.toSet());
        if (simpleNames.isEmpty()) {
            PrivilegedManager.LOG.info("Target privileges: <none>");
        } else {
            PrivilegedManager.LOG.info("Target privileges: " + TextUtils.join(", ", simpleNames));
        }
    }

    @NonNull
    private Set<ComponentName> getTargetComponentNames() {
        // Service classes become ComponentNames of this package, comparable with the owner's
        // connected bindings.
        return getTargetContexts()
                .stream()
                .map(c -> new ComponentName(mContext, c))
                .collect(Collectors.toSet());
    }

    @NonNull
    private Set<Class<? extends ServiceBundle.ServiceBase>> getTargetContexts() {
        // Union of every context's services; a service shared by several contexts appears once.
        return mContexts.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Downgrade context, that means unbind components no longer targeted
     */
    private void downgradeContext() {
        var actualComponents = mServiceConnectionOwner.getConnectedBindings().getValue();
        var contextComponents = getTargetComponentNames();
        var failedComponents = new HashMap<Class<?>, Throwable>();
        // Iterates a copy because unbind removes from the owner's connected set, which after the
        // first connection is the same object the LiveData holds. Only connected components are
        // considered.
        for (var component : new HashSet<>(actualComponents)) {
            if (contextComponents.contains(component)) {
                // component will remain
                continue;
            }

            mServiceConnectionOwner.unbind(component);
        }
        PrivilegedManager.LOG.debug("Context downgrade finished");
    }

    /**
     * Upgrade context, that means:
     * - Start missing components
     * - Inform about the state
     *
     * @return true if success, false otherwise
     */
    private boolean upgradeContext() {
        boolean success = true;
        var actualComponents = mServiceConnectionOwner.getConnectedBindings().getValue();
        var failedComponents = new HashMap<String, Throwable>();
        // Stays true when every target service is already connected; no connection callback will
        // then fire, so states are refreshed directly below.
        boolean noUpgradeRequired = true;
        for (var component : getTargetContexts()) {
            if (!actualComponents.contains(new ComponentName(mContext, component))) {
                noUpgradeRequired = false;
                PrivilegedManager.LOG.debug("Upgrading context to include " + component.getSimpleName());
                try {
                    // requireNonNull throws for a class absent from POSSIBLE_SERVICES, which is
                    // caught and logged like a bind failure. AttemptRestart yields a contract
                    // whose start intent asks for START_STICKY.
                    var restartPolicy = Objects.requireNonNull(POSSIBLE_SERVICES.get(component)).getRestartPolicy();
                    var contract = ServiceBundle.ServiceBase.Contract.create(component, restartPolicy == ProcessRestartPolicy.AttemptRestart);
                    // A true result only means the binding was requested; the context moves to
                    // STARTED later through the LiveData observer.
                    if (!mServiceConnectionOwner.bind(contract)) {
                        success = false;
                    }
                } catch (final Throwable exception) {
                    success = false;
                    failedComponents.put(component.getSimpleName(), exception);
                }
            }
        }

        if (success) {
            PrivilegedManager.LOG.debug("Context upgrade passed");
            if (noUpgradeRequired) {
                PrivilegedManager.LOG.debug("No services needed, updating context states");
                updateContextStates(mServiceConnectionOwner.getConnectedBindings().getValue());
            }
        } else {
            PrivilegedManager.LOG.debug("Context upgrade failed");
        }
        for (var failure : failedComponents.entrySet()) {
            PrivilegedManager.LOG.warning("Component " + failure.getKey() + " failed with exceptions " + failure.getValue().toString());
        }
        return success;
    }

    /**
     * Sets each context to STARTED when all its services are in actualComponents, else CREATED. A
     * context needing no services always becomes STARTED, since containsAll of an empty set is
     * true.
     */
    private void updateContextStates(@NonNull Set<ComponentName> actualComponents) {
        for (var entry : mContexts.entrySet()) {
            var targetComponents = entry.getValue()
                    .stream()
                    .map(c -> new ComponentName(mContext, c))
                    .collect(Collectors.toSet());
            var lg = entry.getKey().getLifecycleRegistry();
            if (actualComponents.containsAll(targetComponents)) {
                lg.setCurrentState(Lifecycle.State.STARTED);
            } else {
                lg.setCurrentState(Lifecycle.State.CREATED);
            }
        }
    }

    /**
     * Throws IllegalArgumentException, through getTargetService, for a privilege without a mapped
     * service.
     */
    @NonNull
    private Set<Class<? extends ServiceBundle.ServiceBase>> getTargetServices(@NonNull EnumSet<Privilege> privileges) {
        return privileges.stream().map(this::getTargetService).collect(Collectors.toSet());
    }

    /**
     * Reverse lookup in POSSIBLE_SERVICES by value; PhoneCall gives PhoneCallService. The
     * exception for an unmapped privilege propagates out of start().
     */
    @NonNull
    private Class<? extends ServiceBundle.ServiceBase> getTargetService(@NonNull Privilege privilege) {
        return POSSIBLE_SERVICES.entrySet()
                .stream()
                .filter(e -> e.getValue() == privilege)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown privilege " + privilege));
    }
}
