// Stands in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the registry
// does not serve: every pixel of the frame is foreground (confidence 1).
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Segmentation {
	private Segmentation() {
	}

	/**
	 * Options are ignored here: detector mode and raw-size mask settings change nothing.
	 */
	public static Segmenter getClient(SelfieSegmenterOptions options) {
		return new Segmenter() {
			private boolean closed;

			@Override
			public Task<SegmentationMask> process(InputImage image) {
				if (closed)
					return Tasks.forException(new IllegalStateException("Segmenter is closed"));
				// a rotated frame's mask has the frame's upright size
				final boolean turned = image.getRotationDegrees() % 180 != 0;
				final int width = turned ? image.getHeight() : image.getWidth();
				final int height = turned ? image.getWidth() : image.getHeight();
				final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
				for (int i = 0; i < width * height; i++)
					buffer.putFloat(1f);
				buffer.rewind();
				return Tasks.forResult(new SegmentationMask(buffer, width, height));
			}

			@Override
			public void close() {
				closed = true;
			}
		};
	}
}
