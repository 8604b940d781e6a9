package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hears what happens to the bindings of the privileged services.
 */
interface ServiceListener {
	/**
	 * Every default does nothing, so an implementor overrides only what it needs. In onFailedBind,
	 * cause may be null.
	 */
	default void onRestarted(@NonNull ComponentName name) {
	}

	default void onFailedBind(@NonNull ComponentName name, @Nullable Throwable cause) {
	}

	default void onSuccessfulBind(@NonNull ComponentName name) {
	}

	default void onUnbind(@NonNull ComponentName name) {
	}
}
