/*
 * Builds the set of call routes from the output devices the AudioManager reports.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.EnumSet;
import java.util.Set;

/**
 * Lists the routes of the output devices the {@link AudioManager} knows (API 23 and later).
 */
public interface AudioRouteEnumeratorApi23 extends AudioRouteEnumerator {
	@Override
	default Set<AudioRoute> enumerateRoutes(AudioManager audioManager) {
		final Set<AudioRoute> routes = EnumSet.noneOf(AudioRoute.class);
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			final AudioRoute route = AudioRoute.fromAudioDeviceInfo(device);
			// Devices mapped to Unselected are left out; the EnumSet keeps one entry per route, so
			// several devices of one route count once.
			if (route != AudioRoute.Unselected)
				routes.add(route);
		}
		return routes;
	}
}
