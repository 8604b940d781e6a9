package cz.dorvezo.widget;

import java.util.Objects;

/**
 * An option of a pick list: the name shown and the value it stands for.
 */
public class StringMappingItem<T> {
	private final String mName;
	private final T mValue;

	public StringMappingItem(String name, T value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public T getValue() {
		return mValue;
	}

	@Override
	public boolean equals(Object o) {
		// A null or a different type is never equal. The values are compared with Objects.equals.
		if (!(o instanceof StringMappingItem))
			return false;
		final StringMappingItem<?> other = (StringMappingItem<?>) o;
		return Objects.equals(mName, other.mName) && Objects.equals(mValue, other.mValue);
	}

	@Override
	public int hashCode() {
		// The hash uses the same fields as equals, and both may be null.
		return Objects.hash(mName, mValue);
	}
}
