/*
 * Requests and releases Android audio focus for the native audio modes and tracks whether focus is
 * held. The API field picks the AudioFocusRequest-based Api26 path on Android O and above, and the
 * stream-based Api21 path below that. Both paths map a BridgeController.Mode to platform values
 * and register the single FocusChangeListener. mAudioFocusGranted is set from each request's
 * result and cleared on abandon. The listener changes it later when the system grants or takes
 * focus. While a ConnectionService instance exists, requests are skipped and reported as
 * successful.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.internal.BridgeController;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

class AudioFocusManager extends VoiceUnitManager {
	private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioFocusManager.class);

	/**
	 * Chosen once per instance; Api26 inherits the mode mappings of Api21 and overrides only
	 * requesting and abandoning focus.
	 */
	private final Api21 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26() : new Api21();
	/**
	 * The same listener instance is used for every request, so the Api21 path can abandon focus by
	 * passing that same object.
	 */
	private final FocusChangeListener mFocusChangeListener = new FocusChangeListener();
	private final AudioManager mAudioManager;

	private boolean mAudioFocusGranted;

	@JNI
	public AudioFocusManager() {
		super();

		// Field initializers, including API, run before this assignment; that works because the
		// helpers read mAudioManager only when a request is made.
		mAudioManager = (AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	@JNI
	boolean hasAudioFocus() {
		return mAudioFocusGranted;
	}

	@JNI
	boolean doRequestAudioFocus(BridgeController.Mode mode) {
		if (ConnectionService.hasInstance()) {
			// When there is a connection service, audio focus is handled by android 'telecom' system.
			LOG.info("AudioFocus: Not requesting audio focus for mode %s, because we have ConnectionService", mode.name());
			// Returns true without touching mAudioFocusGranted, so hasAudioFocus keeps whatever it
			// last reported.
			return true;
		}

		mAudioFocusGranted = API.requestAudioFocus(mode);
		if (!mAudioFocusGranted) {
			LOG.warning("AudioFocus: Failed to request audio focus for mode %s", mode.name());
		}
		else {
			LOG.info("AudioFocus: Audio focus granted for mode %s", mode.name());
		}

		return mAudioFocusGranted;
	}

	@JNI
	void abandonAudioFocus() {
		// Cleared before abandoning, so hasAudioFocus reports false even when the platform call
		// has no request to drop.
		mAudioFocusGranted = false;
		API.abandonAudioFocus();
	}

	private void onAudioFocusGranted() {
		LOG.info("AudioFocus: Audio focus GRANTED");
		mAudioFocusGranted = true;
		native_onAudioFocusGranted();
	}

	private void onAudioFocusLost() {
		LOG.info("AudioFocus: Audio focus LOST");
		mAudioFocusGranted = false;
		native_onAudioFocusLost();
	}

	@JNI
	protected void native_onAudioFocusGranted() {
		NativeBridge.log("Audio focus granted");
	}

	@JNI
	protected void native_onAudioFocusLost() {
		NativeBridge.log("Audio focus lost");
	}

	private class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			LOG.info("AudioFocus: Focus change: %s", AudioUtil.formatFocusChange(focusChange));
			// Only full and transient losses clear the flag; AUDIOFOCUS_GAIN, such as after a
			// delayed request, is what sets it to true.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					onAudioFocusGranted();
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					onAudioFocusLost();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// Ducking is tolerated, focus is kept
					break;
				default:
					LOG.info("AudioFocus: Unhandled focus change value: " + AudioUtil.formatFocusChange(focusChange));
					break;
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private class Api26 extends Api21 {
		/**
		 * Kept so abandonAudioFocus can pass back the exact request object last made; null when
		 * nothing is outstanding.
		 */
		AudioFocusRequest mCurrentRequest;

		@Override
		public boolean requestAudioFocus(BridgeController.Mode mode) {
			final AudioFocusGain focusGain = getFocusGainForMode(mode);
			final AudioUsageMode usage = getUsageForMode(mode);

			if (focusGain == null) {
				LOG.debug("Not requesting focus for mode %s, failed to determine AudioFocusGain", mode.name());
				return false;
			}

			if (usage == null) {
				LOG.debug("Not requesting focus for mode %s, failed to determine AudioUsageMode", mode.name());
				return false;
			}

			final AudioContentType contentType = getContentTypeForMode(mode);
			// For example, Call builds GainTransient, VoiceCommunication usage, Speech content and
			// delayed gain true.
			final boolean delayedFocusGain = acceptsDelayedFocusGain(mode);

			AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
			audioAttributesBuilder.setUsage(usage.toAudioUsageModeConstant());
			audioAttributesBuilder.setContentType(contentType.toAudioContentTypeConstant());

			AudioFocusRequest.Builder focusRequestBuilder = new AudioFocusRequest.Builder(focusGain.toAudioFocusGainConstant());
			focusRequestBuilder.setAudioAttributes(audioAttributesBuilder.build());
			focusRequestBuilder.setOnAudioFocusChangeListener(mFocusChangeListener);
			focusRequestBuilder.setAcceptsDelayedFocusGain(delayedFocusGain);

			// Stored before requesting, so even a denied or delayed request can be abandoned
			// later.
			mCurrentRequest = focusRequestBuilder.build();

			LOG.info(
					"Requesting audio focus for mode %s, focus gain: %s, usage: %s, content type: %s, accept delayed focus gain: %b",
					mode.name(), focusGain.name(), usage.name(), contentType.name(), delayedFocusGain
			);

			// A delayed answer is not AUDIOFOCUS_REQUEST_GRANTED, so this returns false; focus
			// then arrives through the listener's AUDIOFOCUS_GAIN case.
			return mAudioManager.requestAudioFocus(mCurrentRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void abandonAudioFocus() {
			if (mCurrentRequest != null) {
				mAudioManager.abandonAudioFocusRequest(mCurrentRequest);
			}

			// Cleared whether or not a request existed, so a second abandon does nothing.
			mCurrentRequest = null;
		}

		@Nullable
		AudioUsageMode getUsageForMode(BridgeController.Mode mode) {
			switch (mode) {
				case Record:
				case Playback:
					return AudioUsageMode.Media;
				case Call:
					return AudioUsageMode.VoiceCommunication;
				case DTMF:
					return AudioUsageMode.VoiceCommunicationSignalling;
				case Ringtone:
					return AudioUsageMode.NotificationRingtone;
			}

			// Modes not listed get null, which stops the request in requestAudioFocus.
			return null;
		}

		/**
		 * Never null, since unlisted modes fall back to Unknown; that is why requestAudioFocus
		 * checks only usage and focus gain.
		 */
		AudioContentType getContentTypeForMode(BridgeController.Mode mode) {
			switch (mode) {
				case Record:
				case Call:
					return AudioContentType.Speech;
				case Playback:
				case Ringtone:
					return AudioContentType.Music;
				case DTMF:
					return AudioContentType.Sonification;
				default:
					return AudioContentType.Unknown;
			}
		}
	}

	/**
	 * The stream-based path for devices below Android O; it also holds the mode mappings that
	 * Api26 shares.
	 */
	private class Api21 {
		public boolean requestAudioFocus(BridgeController.Mode mode) {
			final AudioStreamType streamType = getStreamType(mode);
			if (streamType == null) {
				LOG.debug("Not requesting focus for mode %s, failed to determine AudioStreamType", mode.name());
				return false;
			}

			final AudioFocusGain focusGain = getFocusGainForMode(mode);
			if (focusGain == null) {
				// Not expected, every mode with a stream type also has a focus gain
				LOG.debug("Not requesting focus for mode %s, failed to determine AudioFocusGain", mode.name());
				return false;
			}

			LOG.info("Requesting audio focus for mode %s, stream type: %s, focus gain: %s", mode.name(), streamType.name(), focusGain.name());

			// This older call identifies the request by listener and stream type rather than by a
			// request object.
			return mAudioManager.requestAudioFocus(
					mFocusChangeListener,
					streamType.toAudioStreamTypeConstant(),
					focusGain.toAudioFocusGainConstant()
			) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		public void abandonAudioFocus() {
			// Drops focus by the shared listener, so nothing besides that listener needs to be
			// remembered.
			mAudioManager.abandonAudioFocus(mFocusChangeListener);
		}

		@Nullable
		AudioFocusGain getFocusGainForMode(BridgeController.Mode mode) {
			switch (mode) {
				case Record:
				case Call:
				case Ringtone:
				case Playback:
					// They all request transient audio focus
					return AudioFocusGain.GainTransient;
				case DTMF:
					// Ducking is ok for dtmf
					return AudioFocusGain.GainTransientMayDuck;
			}

			return null;
		}

		@Nullable
		AudioStreamType getStreamType(BridgeController.Mode mode) {
			switch (mode) {
				case Record:
				case Playback:
					return AudioStreamType.Music;
				case Call:
					return AudioStreamType.VoiceCall;
				case DTMF:
					return AudioStreamType.DTMF;
				case Ringtone:
					return AudioStreamType.Ring;
			}

			return null;
		}

		/**
		 * Only Call and Ringtone may receive focus later. Only Api26 calls this, since the
		 * stream-based request takes no delayed option.
		 */
		boolean acceptsDelayedFocusGain(BridgeController.Mode mode) {
			switch (mode) {
				case Call:
				case Ringtone:
					return true;
			}
			return false;
		}
	}
}
