package cz.dorvezo.util;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A generic thread-safe one-shot reference tracker
 * useful to keep track of uses of a resource without having to implement a reference counting mechanism.
 *
 * Can also be used to help wait on a resource release in apps that would receive an indication of that.
 */
public class InstanceTracker<T> implements Consumer<Consumer<T>>  {

	/**
	 * Weak references keep tracked objects collectable. Insertion order is kept for accept().
	 * WeakReference compares by identity, so adding the same object twice makes two entries.
	 */
	private final Set<WeakReference<T>> mReferences = new LinkedHashSet<>();

	/**
	 * Bound to the looper of the constructing thread; it throws if that thread has no Looper.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mOnEmpty;

	public InstanceTracker(Runnable onEmpty) {
		mOnEmpty = onEmpty;
	}

	public InstanceTracker() {
		this(null);
	}

	public synchronized void add(T object) {
		Objects.requireNonNull(object);
		mReferences.add(new WeakReference<T>(object));
	}

	public synchronized void remove(T object) {
		Objects.requireNonNull(object);
		for (Iterator<WeakReference<T>> iterator = mReferences.iterator(); iterator.hasNext(); ) {
			WeakReference<T> ref = iterator.next();
			if (ref == null) {
				iterator.remove();
			} else {
				// Garbage collected entries are dropped together with the removed object.
				T t = ref.get();
				// One call drops every entry for that object. onEmpty is posted whenever the set
				// ends up empty, even if it was already empty.
				if (t == null || t == object) {
					iterator.remove();
				}
			}
		}

		if (mReferences.isEmpty() && mOnEmpty != null) {
			mHandler.post(mOnEmpty);
		}
	}

	/**
	 * Drains the tracker, so each object is handed out at most once and onEmpty is not fired.
	 * Consumers run while the lock is held.
	 */
	public synchronized void accept(Consumer<T> consumer) {
		Objects.requireNonNull(consumer);
		Set<WeakReference<T>> references = new LinkedHashSet<>(mReferences);
		mReferences.clear();
		for (WeakReference<T> ref : references) {
			if (ref == null) continue;
			T t = ref.get();
			if (t == null) continue;
			consumer.accept(t);
		}
	}
}
