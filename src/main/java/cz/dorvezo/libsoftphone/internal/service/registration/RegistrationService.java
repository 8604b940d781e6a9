/*
 * Exposes the registration expiry period and a way to trigger re-registration as an SDK service.
 */
package cz.dorvezo.libsoftphone.internal.service.registration;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.time.Duration;

public interface RegistrationService extends SDKServices.Service {
	Duration getRegistrationExpiresPeriod();
	void scheduleReregistration();
}
