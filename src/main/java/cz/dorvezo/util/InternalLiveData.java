package cz.dorvezo.util;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.util.function.Consumer;

/**
 * LiveData over a mutable value: the owner changes the value in place and tells the observers.
 */
public class InternalLiveData<T> extends MutableLiveData<T> {

	public InternalLiveData(T value) {
		super(value);
	}

	/**
	 * Changes the value in place, then tells the observers.
	 */
	public void updateValue(Consumer<T> update) {
		// The consumer gets the current value, which is null if none was ever set.
		update.accept(getValue());
		notifyObservers();
	}

	/**
	 * Tells the observers about the current value again (on the main thread).
	 */
	public void notifyObservers() {
		// setValue may only be called on the main thread; elsewhere postValue hands the value over
		// to it later.
		if (Looper.myLooper() == Looper.getMainLooper())
			setValue(getValue());
		else
			postValue(getValue());
	}
}
