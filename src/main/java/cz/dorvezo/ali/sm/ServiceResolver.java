package cz.dorvezo.ali.sm;

import androidx.annotation.NonNull;

/**
 * Gives a service the other services of its family that it depends on.
 */
public interface ServiceResolver<B extends ServiceBase<B>> {
    /**
     * Returns non-null, so a dependency can never come back as null.
     */
    @NonNull
    <T extends B> T getService(@NonNull Class<T> serviceClass);
}
