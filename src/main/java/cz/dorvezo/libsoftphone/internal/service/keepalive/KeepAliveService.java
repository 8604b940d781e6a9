package cz.dorvezo.libsoftphone.internal.service.keepalive;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.time.Duration;

/**
 * Service for querying and scheduling keep-alive messages.
 */
public interface KeepAliveService extends SDKServices.Service
{
	/**
	 * Tells to send keep-alive messages for all eligible accounts.
	 */
	void scheduleKeepAlive();

	/**
	 * @return Recommended keep-alive interval.
	 *
	 * Caller may decide to ignore this interval, but it is recommended to
	 * update its periodic alarm timer to approach this value.
	 */
	@NonNull
	Duration getKeepAliveInterval();
}
