/*
 * Forwards registration queries to the native layer through NativeBridge, keeping no state of its
 * own and needing no other services.
 */
package cz.dorvezo.libsoftphone.internal.service.registration;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.time.Duration;

public class RegistrationServiceImpl extends ServiceImpl<SDKServices.Service> implements RegistrationService {
	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> serviceResolver) {
		// NO DEPENDENCIES
	}

	@Override
	public Duration getRegistrationExpiresPeriod() {
		// The native minimum expiry is an int read as seconds, so a value of 3600 becomes a
		// one-hour Duration.
		return Duration.ofSeconds(getMinimumExpiresForAgents());
	}

	@JNI
	private int getMinimumExpiresForAgents() {
		return NativeBridge.minimumExpires();
	}

	@JNI
	@Override
	public void scheduleReregistration() {
		NativeBridge.reregister();
	}
}
