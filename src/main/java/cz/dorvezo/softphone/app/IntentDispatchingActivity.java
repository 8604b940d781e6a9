package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A screen that acts on the intents that open it: the one it was started with (not again when it is
 * recreated) and each later one delivered to it.
 */
public abstract class IntentDispatchingActivity extends SoftphoneActivity {

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After recreation the intent has already been handled. Dispatching it again would repeat
		// its action, such as a call from a dial link.
		if (savedInstanceState == null)
			dispatchIntent(getIntent());
	}

	@Override
	protected void onNewIntent(@NonNull Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls, such as HomeFragment.getUrlCommand, see the
		// newest intent.
		setIntent(intent);
		dispatchIntent(intent);
	}

	/**
	 * Acts on an intent that opened this screen.
	 */
	protected abstract void dispatchIntent(@NonNull Intent intent);
}
