// Stands in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the registry
// does not serve: every pixel of the frame is foreground (confidence 1).
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface Segmenter extends Closeable {
	Task<SegmentationMask> process(InputImage image);

	@Override
	void close();
}
