package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Listeners of the app's activities' lifecycle, for {@link cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker}:
 * a listener implements the interfaces of the events it wants.
 */
public interface LifecycleListeners {

	/**
	 * Marker of every listener interface.
	 */
	interface Any {
	}

	interface OnActivityCreated extends Any {
		/**
		 * savedInstanceState is null when the activity starts fresh.
		 */
		void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState);
	}

	interface OnActivityResumed extends Any {
		void onActivityResumed(Activity activity);
	}

	interface OnActivityPaused extends Any {
		void onActivityPaused(Activity activity);
	}
}
