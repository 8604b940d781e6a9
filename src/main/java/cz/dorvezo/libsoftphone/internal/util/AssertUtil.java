/*
 * Provides debug-only checks that throw only when isDebug is true; because isDebug returns false,
 * assertDebug never throws and throwDebug never calls its supplier.
 */
package cz.dorvezo.libsoftphone.internal.util;

import java.util.function.Supplier;

public class AssertUtil {
	private AssertUtil() {
	}

	public static void assertDebug(boolean condition) {
		assertDebug(condition, "Assertion failed");
	}

	public static void assertDebug(boolean condition, String message) {
		if (isDebug() && !condition) {
			throw new AssertionError(message);
		}
	}

	public static <T extends Throwable> void throwDebug(final Supplier<T> throwableSupplier) throws T {
		if (isDebug()) {
			throw throwableSupplier.get();
		}
	}

	/**
	 * Constant false; every check in this class depends on it.
	 */
	public static boolean isDebug() {
		return false;
	}
}
