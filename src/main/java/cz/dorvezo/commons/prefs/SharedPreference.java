package cz.dorvezo.commons.prefs;

import java.util.function.Consumer;

/**
 * A binding to one shared preference: how to write it, how to read it and hear its changes,
 * and the value it had when bound.
 */
public final class SharedPreference<T> {
	private final Consumer<T> mWriter;
	private final Consumer<Acceptor<T>> mReader;
	private final T mInitialValue;

	public SharedPreference(Consumer<T> writer, Consumer<Acceptor<T>> reader, T initialValue) {
		mWriter = writer;
		mReader = reader;
		// The value at binding time. Later changes reach only an acceptor that was given to the
		// reader.
		mInitialValue = initialValue;
	}

	/**
	 * Gets the preference's new values until what it hands to {@link #onDisposed} runs.
	 */
	public interface Acceptor<T> {
		void onValue(T value);

		void onDisposed(Runnable onDispose);
	}
}
