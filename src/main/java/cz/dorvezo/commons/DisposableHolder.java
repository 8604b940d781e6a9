package cz.dorvezo.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects disposables and disposes them all at once.
 */
public class DisposableHolder implements Disposable {
	private final List<Disposable> mDisposables = new ArrayList<>();

	public synchronized void add(Disposable disposable) {
		mDisposables.add(disposable);
	}

	/**
	 * Disposes what was added, newest first; the holder can be filled again afterwards.
	 */
	@Override
	public void dispose() {
		final List<Disposable> disposables;
		// Copying and clearing under the lock, then disposing outside it, lets a disposable add to
		// this holder without deadlock. Anything it adds waits for the next round.
		synchronized (this) {
			disposables = new ArrayList<>(mDisposables);
			mDisposables.clear();
		}
		// Newest first, so something added later that depends on an earlier one is released before
		// it.
		for (int i = disposables.size() - 1; i >= 0; i--)
			disposables.get(i).dispose();
	}
}
