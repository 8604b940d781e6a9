package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

/**
 * Names of components for the log.
 */
public final class ComponentNameUtil {

	private ComponentNameUtil() {
	}

	/**
	 * @return the simple name of the component's class, e.g. "HomeActivity"
	 */
	public static String getSimpleName(ComponentName componentName) {
		final String className = componentName.getClassName();
		// A name without a dot is returned whole. A nested class keeps its "$", so "a.B$C" gives
		// "B$C".
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
