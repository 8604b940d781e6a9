/*
 * Receives one media processing result; onResult is marked for JNI.
 */
package cz.dorvezo.libsoftphone.media.data;

import cz.dorvezo.ali.JNI;

public interface OnMediaProcessingResult {
	@JNI
	void onResult(MediaProcessingResultData result);
}
