/*
 * Declares a Runtime-level application service for subscribing to preference changes, either to
 * one key with a typed value listener or to a set of keys with a plain Runnable, each subscription
 * returning a Disposable.
 */
package cz.dorvezo.provisioning;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.util.Set;
import java.util.function.Consumer;

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public interface PreferenceKeyService extends ApplicationServices.Service
{
    <T> Disposable onKeyChanged(Preferences.Key<T> key, Consumer<T> onChangeListener);
    Disposable onKeysChanged(Set<Preferences.Key<?>> keys, Runnable onChangeListener);
}
