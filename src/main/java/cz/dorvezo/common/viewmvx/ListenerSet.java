package cz.dorvezo.common.viewmvx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The listeners of a view or presenter, in the order they registered.
 */
final class ListenerSet<L> {
	/**
	 * Insertion order is delivery order. A listener added twice is kept once, in its first place.
	 */
	private final Set<L> mListeners = new LinkedHashSet<>();

	synchronized void add(L listener) {
		mListeners.add(listener);
	}

	synchronized void remove(L listener) {
		mListeners.remove(listener);
	}

	/**
	 * @return a copy, so that listeners may (un)register while it is walked
	 */
	synchronized Collection<L> get() {
		return new ArrayList<>(mListeners);
	}
}
