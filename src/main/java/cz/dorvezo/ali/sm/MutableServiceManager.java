package cz.dorvezo.ali.sm;

import androidx.annotation.NonNull;

/**
 * A service manager that services are registered into, by the class of their interface.
 */
public interface MutableServiceManager<B extends ServiceBase<B>, I extends ServiceImpl<B>> {
    <T extends B> boolean has(@NonNull Class<T> serviceClass);

    /**
     * This never returns null; a missing service is reported by ServiceRetrievalException, so call
     * has first to avoid it.
     */
    @NonNull
    <T extends B> T get(@NonNull Class<T> serviceClass) throws ServiceRetrievalException;

    <T extends B> void register(@NonNull Class<T> serviceClass, I service) throws ServiceRegistrationException;
}
