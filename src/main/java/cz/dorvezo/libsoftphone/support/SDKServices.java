/*
 * Holds the process-wide set of SDK services and their lifecycle. Contributions arrive as registry
 * consumers before start, and the static block adds the built-in set first. init runs once until
 * terminate. It replays every consumer in order into one insertion-ordered map, calls each
 * surviving supplier, registers the results with the lifecycling manager and starts it. get
 * resolves a service by interface; terminate releases the manager and clears the running flag.
 */
package cz.dorvezo.libsoftphone.support;

import android.app.Application;
import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.LifecyclingServiceManager;
import cz.dorvezo.ali.sm.MutableServiceManager;
import cz.dorvezo.ali.sm.ServiceBase;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.badge.BadgeServiceImpl;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.CallRedirectionManagerCallbacks;
import cz.dorvezo.libsoftphone.call.CallRedirectionManagerImpl;
import cz.dorvezo.libsoftphone.call.GSMCallsService;
import cz.dorvezo.libsoftphone.call.GSMCallsServiceImpl;
import cz.dorvezo.libsoftphone.internal.location.LocationStateManager;
import cz.dorvezo.libsoftphone.internal.location.LocationStateManagerImpl;
import cz.dorvezo.libsoftphone.internal.sensors.SensorServiceImpl;
import cz.dorvezo.libsoftphone.internal.sensors.SensorsService;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsServiceImpl;
import cz.dorvezo.libsoftphone.internal.service.keepalive.KeepAliveService;
import cz.dorvezo.libsoftphone.internal.service.keepalive.KeepAliveServiceImpl;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkService;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkServiceImpl;
import cz.dorvezo.libsoftphone.internal.service.registration.RegistrationService;
import cz.dorvezo.libsoftphone.internal.service.registration.RegistrationServiceImpl;
import cz.dorvezo.libsoftphone.media.ImageProcessorService;
import cz.dorvezo.libsoftphone.media.ImageProcessorServiceImpl;
import cz.dorvezo.libsoftphone.media.ThumbnailProcessorService;
import cz.dorvezo.libsoftphone.media.ThumbnailProcessorServiceImpl;
import cz.dorvezo.libsoftphone.media.VideoProcessorService;
import cz.dorvezo.libsoftphone.support.service.AssetService;
import cz.dorvezo.libsoftphone.support.service.AssetServiceImpl;
import cz.dorvezo.libsoftphone.support.service.LocaleService;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.service.LocaleServiceImpl;
import cz.dorvezo.libsoftphone.tracking.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SDKServices {
    private static final Log LOG = new Log(SDKServices.class);

    private static final LifecyclingServiceManager<Service, ServiceImpl<Service>> sServiceManager = new LifecyclingServiceManager<>();
    /**
     * Holds contributions in the order they were added; they are replayed in that order when the
     * services are defined.
     */
    private static final List<Consumer<ServiceRegistry>> sServiceRegistry = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicBoolean sRunning = new AtomicBoolean(false);

    static {
        // The static initializer runs before any outside call can add an entry, so the built-ins
        // are always replayed first. A later entry for the same interface replaces the supplier
        // but keeps the key's original position. For example, an app that registers LocaleService
        // again has its supplier used, and LocaleService still comes first.
        SDKServices.registerServices(registry -> {
            // Both redirection interfaces draw from this one Lazy, so they share the object it
            // yields.
            Lazy<CallRedirectionManagerImpl> callRedirectionManager = Lazy.of(CallRedirectionManagerImpl::new);
            registry.register(LocaleService.class, LocaleServiceImpl::new)
                    .register(SensorsService.class, SensorServiceImpl::new)
                    .register(BadgeService.class, BadgeServiceImpl::new)
                    .register(AssetService.class, AssetServiceImpl::new)
                    .register(LocationStateManager.class, LocationStateManagerImpl::new)
                    .register(DeviceCharacteristicsService.class, DeviceCharacteristicsServiceImpl::new)
                    .register(NetworkService.class, NetworkServiceImpl::new)
                    .register(GSMCallsService.class, GSMCallsServiceImpl::create)
                    .register(ImageProcessorService.class, ImageProcessorServiceImpl::new)
                    .register(VideoProcessorService.class, VideoProcessorService.Unsupported::new)
                    .register(ThumbnailProcessorService.class, ThumbnailProcessorServiceImpl::new)
                    .register(CallRedirectionManager.class, callRedirectionManager::get)
                    .register(CallRedirectionManagerCallbacks.class, callRedirectionManager::get)
                    .register(TrackingService.class, TrackingService.Unsupported::new)
                    .register(RegistrationService.class, RegistrationServiceImpl::new)
                    .register(KeepAliveService.class, KeepAliveServiceImpl::new)
            ;
        });
    }

    public static void registerServices(Consumer<ServiceRegistry> servicesEntry) {
        Objects.requireNonNull(servicesEntry, "services entry is null.");
        // Contributions are accepted only before init; once running, a late entry would never be
        // merged, so it is rejected.
        if (sRunning.get())
            throw new IllegalStateException("Cannot add services entry when SDK services are already running.");
        sServiceRegistry.add(servicesEntry);
    }

    private static void defineServices() {
        // Merging finishes completely before any supplier is called.
        new ServiceMerger().mergeRegistry(sServiceRegistry).registerServices(sServiceManager);
    }

    public static <T extends Service> T get(Class<T> i) throws RuntimeException {
        return sServiceManager.get(i);
    }

    public static void init(Context context) {
        // getAndSet lets only the first caller through; repeated or concurrent calls return at
        // once until terminate resets the flag.
        if (sRunning.getAndSet(true))
            return;
        // The cast requires the application context to be an Application.
        LifecycleTracker.init((Application) context.getApplicationContext());
        LOG.info("Defining SDK services");
        defineServices();
        LOG.info("Starting SDK services");
        LifecyclingServiceManager<Service, ServiceImpl<Service>> sm = sServiceManager;
        sm.concludeRegistrationAndStart(context.getApplicationContext());
    }

    public static void terminate() {
        // Does nothing when the services are not running.
        if (!sRunning.getAndSet(false))
            return;
        LOG.info("Terminating SDK services");
        sServiceManager.release();
    }

    /**
     * Hands out the manager directly, whether or not the services are running.
     */
    public static LifecyclingServiceManager<Service, ServiceImpl<Service>> getLifecyclingServiceManagerUnsafe() {
        return sServiceManager;
    }

    /**
     * Insertion order sets registration order. Putting an existing key swaps the supplier without
     * moving the key.
     */
    private static class ServiceRegistryImpl extends LinkedHashMap<Class<? extends Service>, Supplier<ServiceImpl<Service>>> implements ServiceRegistry {
        @Override
        public ServiceRegistry register(Class<? extends Service> iClass, Supplier<ServiceImpl<Service>> serviceSource) {
            put(iClass, serviceSource);
            return this;
        }
    }

    /**
     * Denotes a service provided by libsoftphone.
     */
    public interface Service extends ServiceBase<Service> {
    }

    public interface ServiceRegistry {
        ServiceRegistry register(Class<? extends Service> iClass, Supplier<ServiceImpl<Service>> serviceSource);
    }

    private static class ServiceMerger {
        private final ServiceRegistryImpl mMergedRegistry = new ServiceRegistryImpl();

        /**
         * Each consumer writes into the single shared map, so later consumers override earlier
         * ones key by key.
         */
        private ServiceMerger mergeRegistry(List<Consumer<ServiceRegistry>> backlog) {
            for (Consumer<ServiceRegistry> entry : backlog) {
                entry.accept(mMergedRegistry);
            }
            return this;
        }

        public void registerServices(MutableServiceManager<Service, ServiceImpl<Service>> target) {
            // Each remaining supplier is called exactly once, in map order; a supplier replaced by
            // a later entry is never called.
            mMergedRegistry.entrySet().stream().forEach(
                    serviceEntry -> target.register(serviceEntry.getKey(), serviceEntry.getValue().get()));
        }
    }
}
