package cz.dorvezo.libsoftphone.internal.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that only hears the new text, after each change.
 */
@FunctionalInterface
public interface TextChangedListener extends TextWatcher {
	/**
	 * This is the only abstract method, so a lambda fits. It gets the whole text, not the changed
	 * range.
	 */
	void onTextChanged(String text);

	@Override
	default void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	default void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	default void afterTextChanged(Editable s) {
		// Runs once per change, after the edit is applied.
		onTextChanged(s.toString());
	}
}
