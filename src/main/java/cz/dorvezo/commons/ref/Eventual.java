package cz.dorvezo.commons.ref;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A value that becomes available at some point; callbacks get it once it is there.
 */
public interface Eventual<T> {

	/**
	 * Calls {@code callback} with the value, now if it is there, else when it comes.
	 */
	void onValue(Consumer<T> callback);

	/**
	 * Removes a callback that is still waiting for the value.
	 *
	 * @return true if it was waiting
	 */
	boolean removeCallback(Consumer<T> callback);

	/**
	 * True once the value has come. From then on, onValue calls back at once.
	 */
	boolean hasValue();

	<R> Eventual<R> map(Function<T, R> map);

	/**
	 * @return the value, or null when there is none yet
	 */
	T get();

	static <T> MutableEventual<T> create() {
		return MutableEventual.create();
	}

	/**
	 * Already holds the value, so callbacks run immediately.
	 */
	static <T> Eventual<T> just(T value) {
		return MutableEventual.just(value);
	}
}
