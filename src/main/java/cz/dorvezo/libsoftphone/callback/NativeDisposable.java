/*
 * Wraps one Disposable; dispose only delegates to it. fromDisposable is a factory equivalent to
 * the constructor.
 */
package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.commons.Disposable;

/**
 * A disposable the app hands the SDK.
 */
public class NativeDisposable implements Disposable {
	private final Disposable mDisposable;

	public NativeDisposable(Disposable disposable) {
		mDisposable = disposable;
	}

	public static NativeDisposable fromDisposable(Disposable disposable) {
		return new NativeDisposable(disposable);
	}

	@Override
	public void dispose() {
		mDisposable.dispose();
	}
}
