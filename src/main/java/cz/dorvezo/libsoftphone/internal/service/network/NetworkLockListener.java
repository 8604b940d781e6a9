/*
 * Hears a network lock being requested, fulfilled and released.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

public interface NetworkLockListener {
	void onLockRequested();

	void onLockFulfilled();

	void onLockReleased();
}
