package cz.dorvezo.softphone.app;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;

/**
 * Base of the softphone's screens. A screen that implements SDK listener interfaces is
 * registered for them while it exists.
 */
public abstract class SoftphoneActivity extends Activity {

	@Nullable
	private Disposable mListenersRegistration;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate and disposed in onDestroy, so the screen gets SDK events while it
		// exists, not only while it is shown.
		if (this instanceof Listeners.Any)
			mListenersRegistration = getService(SDKListenersService.class).register((Listeners.Any) this);
	}

	@Override
	protected void onDestroy() {
		if (mListenersRegistration != null) {
			// Disposed before the base class's onDestroy runs.
			mListenersRegistration.dispose();
			mListenersRegistration = null;
		}
		super.onDestroy();
	}
}
