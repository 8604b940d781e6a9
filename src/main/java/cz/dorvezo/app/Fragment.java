package cz.dorvezo.app;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.sm.ServiceBase;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.LifecycleDisposableHolder;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.startup.Embryo;

/**
 * Base of the app's fragments. A fragment that implements SDK listener interfaces is
 * registered for them while it exists.
 */
public abstract class Fragment extends androidx.fragment.app.Fragment {

	/**
	 * The holder is created with the field, so it observes this fragment's own lifecycle from
	 * construction on.
	 */
	private final LifecycleDisposableHolder mOnDestroyDisposer = LifecycleDisposableHolder.create(this, Lifecycle.Event.ON_DESTROY, LifecycleDisposableHolder.ReplayPolicy.MultiShot);

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The registration happens after super.onCreate and is disposed on destroy, so SDK
		// listeners reach the fragment only while it exists.
		if (this instanceof Listeners.Any)
			disposeWhenDestroyed(getService(SDKListenersService.class).register((Listeners.Any) this));
	}

	public <T extends ServiceBase<? super T>> T getService(Class<T> serviceClass) {
		return Embryo.getService(serviceClass);
	}

	/**
	 * @return whether the fragment handled the back key (else its activity does)
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Disposable will be disposed onDestroy
	 *
	 * @param disposable disposable to dispose
	 */
	protected void disposeWhenDestroyed(Disposable disposable) {
		mOnDestroyDisposer.add(disposable);
	}
}
