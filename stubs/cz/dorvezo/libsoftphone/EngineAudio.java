// Stands in for the native SIP engine (libsoftphone): call audio (mute, routes through the voice
// unit, EngineVoice) and voice message recording, over Android's audio services.
package cz.dorvezo.libsoftphone;

import android.media.MediaRecorder;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.io.File;

final class EngineAudio {
	private static boolean sMuted;
	private static MediaRecorder sRecorder;

	private EngineAudio() {
	}

	/**
	 * Forgets the choices of the last run, when the engine starts.
	 */
	static synchronized void reset() {
		sMuted = false;
		stopRecording();
	}

	static boolean isMuted() {
		return sMuted;
	}

	static void setMuted(boolean muted) {
		if (sMuted == muted)
			return;
		sMuted = muted;
		Engine.calls().mediaChanged();
	}

	/**
	 * @return the routes there are: the voice unit's route manager knows them
	 */
	static AudioRoute[] availableRoutes() {
		return EngineVoice.availableRoutes();
	}

	static AudioRoute currentRoute() {
		return EngineVoice.currentRoute();
	}

	/**
	 * Hands the user's choice to the voice unit's route manager; its report of the new route goes to
	 * the app's listeners.
	 */
	static void setRoute(AudioRoute route) {
		EngineVoice.setRoute(route);
	}

	// ---- voice messages

	static synchronized boolean startRecording(File target, String codec) {
		if (sRecorder != null)
			return false;
		final MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			if ("opus".equals(codec)) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			recorder.setOutputFile(target.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Engine.log("Recording failed: " + e);
			recorder.release();
			return false;
		}
		sRecorder = recorder;
		return true;
	}

	static synchronized void stopRecording() {
		if (sRecorder == null)
			return;
		try {
			sRecorder.stop();
		} catch (RuntimeException e) {
			Engine.log("Stopping the recording failed: " + e);
		}
		sRecorder.release();
		sRecorder = null;
	}

	static synchronized boolean isRecording() {
		return sRecorder != null;
	}
}
