// Stands in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the registry
// does not serve: every pixel of the frame is foreground (confidence 1).
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
	public static final int STREAM_MODE = 1;

	private final int detectorMode;

	private SelfieSegmenterOptions(int detectorMode) {
		this.detectorMode = detectorMode;
	}

	public static class Builder {
		private int detectorMode = STREAM_MODE;

		/**
		 * This stub stores the mode but never reads it, unlike ML Kit, where the mode changes how
		 * frames are processed.
		 */
		public Builder setDetectorMode(int detectorMode) {
			this.detectorMode = detectorMode;
			return this;
		}

		public SelfieSegmenterOptions build() {
			return new SelfieSegmenterOptions(detectorMode);
		}
	}
}
