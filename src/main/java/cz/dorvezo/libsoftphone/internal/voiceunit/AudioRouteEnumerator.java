package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Set;

/**
 * Lists the audio routes a call can take now.
 */
@FunctionalInterface
public interface AudioRouteEnumerator {
	/**
	 * The base class asks this again on every route query.
	 */
	Set<AudioRoute> enumerateRoutes(AudioManager audioManager);
}
