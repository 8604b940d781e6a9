/*
 * Implements keep-alive by handing both operations to the native bridge. Scheduling asks the
 * native layer to re-register, and the recommended interval is the lowest keep-alive period
 * reported natively, turned into a Duration.
 */
package cz.dorvezo.libsoftphone.internal.service.keepalive;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.time.Duration;

public class KeepAliveServiceImpl extends ServiceImpl<SDKServices.Service> implements KeepAliveService
{
	/**
	 * Nothing is resolved here, because both operations go straight to the native bridge.
	 */
	@Override
	public void acquireDependencies(@NonNull ServiceResolver<SDKServices.Service> serviceResolver)
	{
	}

	@Override
	@JNI
	public void scheduleKeepAlive() {
		// a keep-alive refreshes the registrations' NAT bindings
		NativeBridge.reregister();
	}

	@Override
	@NonNull
	public Duration getKeepAliveInterval()
	{
		// The native value is read as whole seconds, so 30 becomes a 30-second Duration.
		return Duration.ofSeconds(getLowestKeepAlivePeriod());
	}

	@JNI
	private int getLowestKeepAlivePeriod() {
		return NativeBridge.lowestKeepAlivePeriod();
	}
}
