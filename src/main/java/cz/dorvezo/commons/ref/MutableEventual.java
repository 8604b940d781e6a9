package cz.dorvezo.commons.ref;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A {@link Eventual} implementation that is mutable and can be set by calling {@link #accept(Object)}.
 */
@SuppressWarnings("ClassCanBeRecord")
public class MutableEventual<T> implements Consumer<T>, Eventual<T> {

	/**
	 * LinkedHashSet keeps callbacks in registration order, and a callback added twice before the
	 * value arrives still runs only once.
	 */
	private final Set<Consumer<T>> mCallbacks = new LinkedHashSet<>();
	private boolean mHasValue = false;
	private T mValue = null;

	private MutableEventual() {
	}

	private MutableEventual(T value) {
		mHasValue = true;
		mValue = value;
	}

	@Override
	synchronized public void onValue(Consumer<T> callback) {
		if(mHasValue) {
			// Runs on the caller's thread while this object's lock is held, because the value is
			// already set.
			callback.accept(mValue);
		} else {
			mCallbacks.add(callback);
		}
	}

	@Override
	synchronized public boolean removeCallback(Consumer<T> callback) {
		return mCallbacks.remove(callback);
	}

	@Override
	public void accept(T value) {
		Set<Consumer<T>> callbacks;
		synchronized(this) {
			if(mHasValue) {
				//Eventual only accepts the first value
				return;
			}

			//Set the value and Eventual state
			mHasValue = true;
			// A null value still counts as set, because mHasValue rather than mValue records the
			// state.
			mValue = value;

			//Copy the set in case it is sabotaged in a callback
			callbacks = new LinkedHashSet<>(mCallbacks);

			//Release all callbacks
			mCallbacks.clear();
		}

		//Dont synchronize this loop - if another value would have been sent
		// from some of the callback, it would have been ignored as the mValue would be set
		for(Consumer<T> callback : callbacks) {
			callback.accept(value);
		}
	}

	@Override
	synchronized public boolean hasValue() {
		return mHasValue;
	}

	@Override
	public <R> Eventual<R> map(Function<T, R> map) {
		// The result receives the mapped value as soon as this one is accepted, or immediately if
		// it already was.
		MutableEventual<R> result = new MutableEventual<>();
		onValue(value ->
				result.accept(map.apply(value)));
		return result;
	}

	/**
	 * Returns the value, or null when none has been accepted yet.
	 */
	@Override
	synchronized public T get() {
		return mValue;
	}

	/**
	 * Create a mutable eventual to which a value can be later accepted.
	 */
	static public <T> MutableEventual<T> create() {
		return new MutableEventual<>();
	}

	/**
	 * Wraps {@param value} to an Eventual.
	 */
	static public <T> MutableEventual<T> just(T value) {
		return new MutableEventual<>(value);
	}
}
