// Stands in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the registry
// does not serve: every pixel of the frame is foreground (confidence 1).
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;

/** A foreground confidence (float, 0..1) per pixel of the frame, row by row. */
public class SegmentationMask {
	private final ByteBuffer buffer;
	private final int width;
	private final int height;

	SegmentationMask(ByteBuffer buffer, int width, int height) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
