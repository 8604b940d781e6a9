/*
 * Chooses and builds the audio route manager implementation for the running device.
 * getAppropriateApiVersion picks an ApiType from whether the caller wants ConnectionService mode
 * and from the SDK level. createApi turns that type into an instance and returns null if
 * construction fails.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

public final class AudioRouteManagerApiFactory {
	public enum ApiType {
		API21, API23, API31, CONNECTION_SERVICE
	}

	private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApiFactory.class);

	public static ApiType getAppropriateApiVersion(boolean isConnectionServiceUsed) {
		// ConnectionService mode needs the caller's request, a live instance and Android P or
		// later. If only the SDK level is too low, an error is logged and the SDK-based choice
		// follows, so a request on API 27 yields API23.
		if (isConnectionServiceUsed && ConnectionService.hasInstance()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return ApiType.CONNECTION_SERVICE;
			} else {
				LOG.error("Could not set audio route manager to connection service driven mode, because API was too low!");
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return ApiType.API31;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ApiType.API23;
		} else {
			return ApiType.API21;
		}
	}

	@Nullable
	public static AudioRouteManagerApiBase createApi(ApiType apiType, AudioManager audioManager, AudioRouteManagerApiBase.ApiListener listener) {
		try {
			switch (apiType) {
				case API21:
					return new AudioRouteManagerApi21Impl(audioManager, listener);
				case API23:
					return new AudioRouteManagerApi23Impl(audioManager, listener);
				case API31:
					return new AudioRouteManagerApi31Impl(audioManager, listener);
				case CONNECTION_SERVICE:
					return new AudioRouteManagerApiConnectionServiceImpl(audioManager, listener);
			}
		} catch (Throwable t) {
			LOG.error("Could not create audio route manager API: %s", t);
		}
		return null;
	}
}
