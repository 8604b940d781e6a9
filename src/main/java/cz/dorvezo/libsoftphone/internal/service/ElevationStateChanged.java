package cz.dorvezo.libsoftphone.internal.service;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.internal.process.Privilege;

import java.util.EnumSet;

/**
 * Hears whether the elevated context got its privileges.
 */
public interface ElevationStateChanged {
	void onSuccess();

	/**
	 * failedPrivileges holds those privileges that were not obtained.
	 */
	void onFailure(@NonNull EnumSet<Privilege> failedPrivileges, @NonNull Throwable cause);
}
