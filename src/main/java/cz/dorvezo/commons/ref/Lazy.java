package cz.dorvezo.commons.ref;

import java.util.function.Supplier;

/**
 * A value that is created by its supplier on the first {@link #get()} and kept afterwards.
 */
public final class Lazy<T> implements Supplier<T> {
	private Supplier<T> mSupplier;
	private T mValue;

	private Lazy(Supplier<T> supplier) {
		mSupplier = supplier;
	}

	public static <T> Lazy<T> of(Supplier<T> supplier) {
		return new Lazy<>(supplier);
	}

	@Override
	public synchronized T get() {
		// A supplier that throws stays set, so the next get tries again. A null result is kept and
		// not recomputed.
		if (mSupplier != null) {
			mValue = mSupplier.get();
			mSupplier = null;
		}
		return mValue;
	}
}
