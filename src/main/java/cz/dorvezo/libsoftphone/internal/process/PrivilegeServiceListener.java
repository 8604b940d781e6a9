package cz.dorvezo.libsoftphone.internal.process;

import androidx.annotation.NonNull;

import java.util.EnumSet;

/**
 * Hears that the service of one of its privileges was started again after the process was killed.
 */
public interface PrivilegeServiceListener {
	@NonNull
	EnumSet<Privilege> getTargetPrivileges();

	/**
	 * This gets the privilege whose service was started again.
	 */
	void onRestarted(@NonNull Privilege privilege);
}
