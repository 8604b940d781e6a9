package cz.dorvezo.commons.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Stores static util methods useful for constructs interacting with threads.
 */
public final class ThreadUtil {
	private ThreadUtil() {
	}

	/**
	 * Check if current thread has a {@link Looper}.
	 *
	 * @throws IllegalStateException When current thread has no existing {@link Looper}
	 */
	public static void assertLooperExists() {
		if(!checkLooperExists()) {
			throw new IllegalStateException("Calling thread is not associated with Looper");
		}
	}

	/**
	 * Check if caller's thread is the main thread as available on the system.
	 *
	 * @throws IllegalStateException When current thread is not main thread
	 */
	public static void assertMainThread() {
		if(!checkMainThread()) {
			throw new IllegalStateException("Not on main thread");
		}
	}

	/**
	 * @param depth
	 * 		how many frames above the caller of this method to skip
	 * @return stack trace of the current thread starting at the requested depth
	 */
	public static List<StackTraceElement> getCurrentStackTrace(int depth) {
		// Frame 0 is this method, so depth + 1 frames are skipped. A depth past the end of the
		// trace throws IndexOutOfBoundsException.
		List<StackTraceElement> t = Arrays.asList(new Throwable().getStackTrace());
		//get rid of this function call - don't care about that
		return t.subList(depth + 1, t.size());
	}

	/**
	 * @return stack trace of the current thread starting at the caller of this method
	 */
	public static List<StackTraceElement> getCurrentStackTrace() {
		// A depth of 1 also skips this overload, so the list starts at its caller.
		return getCurrentStackTrace(1);
	}

	/**
	 * @return in which function/method is the execution at this time
	 */
	public static StackTraceElement getMe() {
		// Index 0 is the method that called getMe.
		return getCurrentStackTrace(1).get(0);
	}

	/**
	 * @return element who called the current method - this should be used carefully as its
	 * probably not good way of code design if you can actually care about this
	 */
	public static StackTraceElement getParent() {
		// Index 0 is the method that called the caller of getParent.
		return getCurrentStackTrace(2).get(0);
	}

	/**
	 * @throws IllegalStateException when calling thread is not associated with looper
	 */
	public static Handler getCurrentHandler() {
		assertLooperExists();
		// Each call creates a new Handler. Callbacks can only be removed through the same instance
		// that posted them.
		return new Handler(Looper.myLooper());
	}

	/**
	 * Check if current thread has a {@link Looper}.
	 * Calling this method extracts all misleading things like
	 * Handler(Looper.myLooper()) NPE's
	 */
	public static boolean checkLooperExists() {
		return Looper.myLooper() != null;
	}

	/**
	 * Check if caller's thread is the main thread as available on the system.
	 * Works also correctly when called on a thread without associated {@link Looper}
	 */
	public static boolean checkMainThread() {
		if(!checkLooperExists()) {
			return false;
		}
		//noinspection ConstantConditions - We have just checked the looper exist
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
