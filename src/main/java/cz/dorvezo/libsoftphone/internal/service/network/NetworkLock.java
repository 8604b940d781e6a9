package cz.dorvezo.libsoftphone.internal.service.network;

import cz.dorvezo.commons.Disposable;

/**
 * Keeps a network up while locked.
 */
public interface NetworkLock {
	void lock();

	void unlock();

	/**
	 * Requested and fulfilled are asked apart, because a requested network need not be up yet.
	 */
	boolean isLockRequested();

	boolean isLockFulfilled();

	Disposable addListener(NetworkLockListener listener);
}
