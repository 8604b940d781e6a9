/*
 * A SurfaceView that shows a Camera preview and resizes itself so the preview is not stretched.
 * switchToCamera is the entry point: on its first call it registers the view as its own surface
 * callback and records the original size, then it releases any previous camera, restores the
 * original layout, picks a supported preview size and restarts the preview. The surface callbacks
 * start the preview when the surface appears, release the camera when it goes away, and restart it
 * on changes. originalWidth and originalHeight are captured once and each size choice is measured
 * against them.
 */
package cz.dorvezo.softphone.media.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle for video camera preview display.
 */
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final Log LOG = new Log(VideoCameraPreview.class);

    private static final int PREFERRED_VIDEO_WIDTH = 1080;
    private static final int PREFERRED_VIDEO_HEIGHT = 1920;

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Set once the holder callback is registered, so switchToCamera adds the callback only once.
     */
    private boolean mInitialized = false;

    private Size mPreviewSize;
    /**
     * The raw camera preview size chosen, as opposed to mPreviewSize, which is the on-screen view
     * size.
     */
    private Size mCameraSize;

    /**
     * Zero until the first measurement or surface change fills them; later calls keep the first
     * values.
     */
    int originalWidth;
    int originalHeight;

    public VideoCameraPreview(Context context, AttributeSet attrs) {
	super (context, attrs);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera attached nothing starts; switchToCamera starts the preview once a camera
        // is set.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            LOG.error("Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
	// The field is cleared after release so a released camera is not used again; switchToCamera
	// also calls this to drop the previous camera.
	mCamera.release();
	mCamera = null;
    }

    private void surfaceChanged(SurfaceHolder holder, int width, int height) {
	if (originalWidth == 0) {
	    originalWidth = width;
	    originalHeight = height;
	}

        if (mCamera == null) {
            return;
        }

        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        if (mHolder.getSurface() == null) {
            return;
        }

        // Stopping may fail when no preview is running; that is ignored so the restart below still
        // happens.
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // NOOP
        }

        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            LOG.error("Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	surfaceChanged(holder, width, height);
    }

    public void switchToCamera(Camera camera) {
	if (!mInitialized) {
	    mHolder = getHolder();
	    mHolder.addCallback(this);

	    if (originalWidth == 0) {
		originalWidth = getMeasuredWidth();
		originalHeight = getMeasuredHeight();
	    }

	    mInitialized = true;
	}

	// Releases the current camera, if any, before the new one is stored.
	surfaceDestroyed(mHolder);
	mCamera = camera;

	// Restores the original position and size so a bottom-aligned layout from a previous camera
	// does not carry over.
	resetSizeToOriginal();

	if (mCamera != null) {
	    mPreviewSize = handleCameraPreviewSize();
	    surfaceChanged(mHolder, mPreviewSize.getWidth(), mPreviewSize.getHeight());
	}
    }

    private Size handleCameraPreviewSize() {
	// The view height is compared against camera widths and the view width against camera heights.
	Camera.Size selectedSize = chooseBestFittingPreviewSize(originalHeight, originalWidth);

	mCameraSize = new Size(selectedSize.width, selectedSize.height);

	Camera.Parameters parameters = mCamera.getParameters();
	parameters.setPreviewSize(selectedSize.width, selectedSize.height);
	mCamera.setParameters(parameters);

	// Example: a 1080x1920 view with a 1920x1080 camera size gives equal ratios, so the view keeps
	// its full size.
	if ((double) selectedSize.width / (double) selectedSize.height ==
		(double) originalHeight / (double) originalWidth) {
	    // Preview will fill complete screen
	    return new Size(originalWidth, originalHeight);
	}

	// align preview to the bottom to avoid stretching
	double multiplier = (double) originalWidth / (double) selectedSize.height;
	// Example: for a 1080x1920 view and a 1280x960 camera size, the multiplier is 1080/960 =
	// 1.125, the height is 1280*1.125 = 1440, and the view moves down to y = 1920 - 1440 = 480.
	int height = (int) (selectedSize.width * multiplier);
	setX(0);
	setY(originalHeight - height);
	setLayoutParams(new RelativeLayout.LayoutParams(originalWidth, height));
	return new Size(originalWidth, height);
    }

    private void resetSizeToOriginal() {
	setX(0);
	setY(0);
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(originalWidth, originalHeight);
	setLayoutParams(layoutParams);
    }

    /**
     * Choose the preview size which will enable filling parent container and is big enough for selected quality.
     * If there is no perfect match, the largest size not exceeding the given dimensions is chosen.
     * @return Preview size.
     */
    private Camera.Size chooseBestFittingPreviewSize(int videoHeight, int videoWidth) {
	double videoRatio = (double) videoHeight / (double) videoWidth;

	Camera.Parameters parameters = mCamera.getParameters();
	List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
	List<Camera.Size> preferredSizes = new ArrayList<>();

	int index = 0;

	// on screen preview is at least the preferred video size
	if (videoHeight >= PREFERRED_VIDEO_WIDTH &&
		videoWidth >= PREFERRED_VIDEO_HEIGHT) {
	    // enable square video
	    for (Camera.Size size : supportedSizes) {
		// Only when the view is at least 1080 tall and 1920 wide; a 1080x1080 supported size then
		// wins at once, otherwise sizes matching the view's ratio are collected.
		if (size.width == PREFERRED_VIDEO_WIDTH &&
			size.height == PREFERRED_VIDEO_WIDTH) {
		    return size;
		}

		if (((double) size.width / (double) size.height) == videoRatio) {
		    preferredSizes.add(size);
		}
	    }
	} else {
	    for (Camera.Size size : supportedSizes) {
		// Exact double equality: for a 1080x1920 view only sizes such as 1920x1080 whose
		// width/height equals 1920/1080 are kept.
		if (((double) size.width / (double) size.height) == videoRatio) {
		    preferredSizes.add(size);
		}
	    }
	}

	List<Camera.Size> fittingSizes = preferredSizes.isEmpty() ? supportedSizes : preferredSizes;

	// If nothing qualifies, index 0 stays selected, so the first listed size is the last resort.
	int bestIndex = 0;
	int bestSize = 0;

	// find best fitting size
	for (index = 0; index < fittingSizes.size(); index++) {
	    Camera.Size size = fittingSizes.get(index);
	    int newSize = size.width * size.height;
	    // The largest area wins; ratio matches count at any size, other sizes only when they fit
	    // within the view.
	    if (newSize > bestSize &&
		    (fittingSizes == preferredSizes ||
			    (size.width <= videoHeight &&
				    size.height <= videoWidth))) {
		bestSize = newSize;
		bestIndex = index;
	    }
	}

	return fittingSizes.get(bestIndex);
    }

    boolean isInitialized() {
	return mInitialized;
    }

    Size getCameraSize() {
	return mCameraSize;
    }

}
