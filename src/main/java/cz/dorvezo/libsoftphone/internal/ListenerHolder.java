package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.commons.Disposable;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds listeners of one kind and calls them all at once.
 */
public class ListenerHolder<T> {
	/**
	 * apply iterates a snapshot, so a listener may add or remove listeners while it is being
	 * called. Those changes take effect from the next apply.
	 */
	private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

	/**
	 * @return a disposable that removes the listener again
	 */
	public Disposable add(T listener) {
		// Adding the same listener twice keeps one entry, and either returned disposable removes
		// it.
		mListeners.addIfAbsent(listener);
		return Disposable.fromRunnable(() -> remove(listener));
	}

	public void remove(T listener) {
		mListeners.remove(listener);
	}

	/**
	 * Calls {@code action} with each listener, in the order they were added.
	 */
	public void apply(Consumer<T> action) {
		for (T listener : mListeners)
			action.accept(listener);
	}
}
