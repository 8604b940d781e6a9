/*
 * Reads the routes of a LinkProperties through reflection on getAllRoutes. The method is looked up
 * once when the class loads. When the method is missing or the call throws, an empty list comes
 * back instead.
 */
package cz.dorvezo.libsoftphone.internal.service.network;

import android.net.LinkProperties;
import android.net.RouteInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class LinkPropertiesReflect
{
	private LinkPropertiesReflect() { }

	/**
	 * A missing method gives null instead of an exception, and getAllRoutes checks for that null.
	 */
	private static Method getMethod(String methodName, Class<?>... parameterTypes)
	{
		try {
			return LinkProperties.class.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException ignored) {
		}
		return null;
	}

	@Nullable
	private static final Method getAllRoutesMethod = getMethod("getAllRoutes");

	@SuppressWarnings("unchecked")
	@NonNull
	public static List<RouteInfo> getAllRoutes(@NonNull LinkProperties props)
	{
		if (getAllRoutesMethod == null) {
			return new ArrayList<>();
		}
		try {
			// Any Throwable, including a failed cast or invocation, ends in an empty list.
			return (List<RouteInfo>) getAllRoutesMethod.invoke(props);
		} catch (Throwable t) {
			return new ArrayList<>();
		}
	}
}
