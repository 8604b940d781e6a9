/*
 * Lets callers subscribe to preference changes, either one key receiving its new value or a set of
 * keys sharing one callback. Watchers live in an insertion-ordered set guarded by this object's
 * monitor. Each SDK settings-changed notification snapshots that set and has every watcher check
 * its keys through hasChanged. Each registration returns a Disposable that removes its watcher.
 * SDK and legacy-adapter listeners are attached in onServiceStarted and disposed when the service
 * stops.
 */
package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.PreferenceKeyService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A service for tracking changes in {@link Preferences.Key}, including their values.
 * <p>
 * Uses {@link Listeners.OnSettingsChanged} and {@code KeyWatcher} to track changes. Thus, there might
 * be a delay between the change happening and the listener being called or the
 * {@link Preferences.Key#hasChanged()} method returning {@literal true}.
 *
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class PreferenceKeyServiceImpl extends ApplicationServices.ServiceImpl implements PreferenceKeyService, Listeners.OnSettingsChanged {

	/**
	 * Insertion order sets the order in which watchers are notified. Registration and snapshotting
	 * synchronize on this.
	 */
	private final Set<KeyWatcher> mKeyWatchers = new LinkedHashSet<>();

	private SDKListenersService mSDKListenersService;
	private PreferencesLegacyAdapter mPreferencesLegacyAdapter;

    @Override
    public void acquireDependencies(ServiceResolver<ApplicationServices.Service> serviceResolver) {
        super.acquireDependencies(serviceResolver);
        mSDKListenersService = serviceResolver.getService(SDKListenersService.class);
        mPreferencesLegacyAdapter = new PreferencesLegacyAdapter(this, serviceResolver);
    }

    @Override
	public void onServiceStarted() {
		disposeWhenStopped(
                mSDKListenersService.register(this)
        );
        disposeWhenStopped(
                mPreferencesLegacyAdapter.attachRandomListeners(this)
        );
	}

	@Override
	public <T> Disposable onKeyChanged(Preferences.Key<T> key, Consumer<T> listener) {
		return registerKeyWatcher(new ListenerBinding<>(key, listener));
	}

	@Override
	public Disposable onKeysChanged(Set<Preferences.Key<?>> keys, Runnable listener) {
		return registerKeyWatcher(new GroupListenerBinding(keys, listener));
	}

	private synchronized Disposable registerKeyWatcher(KeyWatcher watcher) {
		mKeyWatchers.remove(watcher);
		mKeyWatchers.add(watcher);
		// Disposing removes exactly the watcher object created for this registration.
		return Disposable.fromRunnable(() -> mKeyWatchers.remove(watcher));
	}

	@Override
	public void onSettingsChanged() {
		Set<KeyWatcher> keyWatchers;
		synchronized (this) {
			// The copy is taken under the lock so callbacks run outside it. A callback may then
			// register or dispose watchers without disturbing the loop.
			keyWatchers = new LinkedHashSet<>(mKeyWatchers);
		}
		for (KeyWatcher watcher : keyWatchers) {
			watcher.maybeUpdate();
		}
	}

	private interface KeyWatcher {
		void maybeUpdate();
	}

	private static class ListenerBinding<T> implements KeyWatcher {

		private final Preferences.Key<T> mKey;
		private final Consumer<T> mConsumer;

		private ListenerBinding(Preferences.Key<T> key, Consumer<T> consumer) {
			mKey = key;
			mConsumer = consumer;
		}

		@Override
		public void maybeUpdate() {
			// The consumer is called only when the key changed, and it receives the current value.
			if (mKey.hasChanged()) {
				mConsumer.accept(mKey.get());
			}
		}
	}

	private static class GroupListenerBinding implements KeyWatcher {

		private final Set<Preferences.Key<?>> mKeys;
		private final Runnable mRunnable;

		private GroupListenerBinding(Set<Preferences.Key<?>> keys, Runnable runnable) {
			mKeys = keys;
			mRunnable = runnable;
		}

		@Override
		public void maybeUpdate() {
			for (Preferences.Key<?> key : mKeys) {
				if (key.hasChanged()) {
					mRunnable.run();
					// The loop stops at the first changed key, so the runnable runs at most once
					// per notification. For example, two of three keys changing gives one run.
					break;
				}
			}
		}
	}
}
