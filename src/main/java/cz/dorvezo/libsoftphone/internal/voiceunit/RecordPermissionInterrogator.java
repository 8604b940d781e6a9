package cz.dorvezo.libsoftphone.internal.voiceunit;

import cz.dorvezo.libsoftphone.permission.PermissionCallback;

/**
 * Decides whether the voice unit may record audio now.
 */
public interface RecordPermissionInterrogator {

	/**
	 * Asks the app to request a permission from the user.
	 */
	@FunctionalInterface
	interface PermissionRequestCallback {
		/**
		 * The callback is handed on to hear the user's answer.
		 */
		void invokePermissionRequestCallback(String permission, PermissionCallback callback);
	}

	/**
	 * @param callback hears the outcome when the permission has to be asked for first
	 * @return whether recording is allowed now
	 */
	boolean canRecordAudio(PermissionCallback callback);

	/**
	 * Told when recording ends.
	 */
	void recordingStopped();
}
