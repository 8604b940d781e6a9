/*
 * Drives a fragment's camera through CameraX. The constructor waits for the camera provider on the
 * main executor, falls back to the other lens when the wanted one is missing, binds the use cases
 * picked by the mask, and reports start or failure. Each bind drops every earlier binding and
 * builds new image capture, video capture and analysis objects, so switching the lens rebuilds
 * them and restarts analysis if it was running. Pictures and recordings go to cache files, and the
 * saved file or an error goes to the single result callback. Facing and flash changes are passed
 * to every registered listener.
 */
package cz.dorvezo.camera;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

/**
 * Runs the camera of a fragment over CameraX: the preview and, as the use case asks (a sum of
 * {@link #USE_PREVIEW}, {@link #USE_IMAGE}, {@link #USE_VIDEO}, {@link #USE_ANALYSIS}), image capture,
 * video capture and image analysis. Facing is a {@link CameraSelector} lens facing, flash a flash
 * mode of {@link ImageCapture}.
 */
public class CameraXController {
    private static final Log LOG = new Log(CameraXController.class);

    /**
     * Bits of the use case mask; e.g. USE_IMAGE | USE_ANALYSIS is 10 and binds preview, image
     * capture and analysis.
     */
    public static final int USE_PREVIEW = 1;
    public static final int USE_IMAGE = 2;
    public static final int USE_VIDEO = 4;
    public static final int USE_ANALYSIS = 8;

    /**
     * Called once, on the main thread, after the provider is ready: started when binding worked,
     * failure when anything threw.
     */
    public interface OnCameraStartedCallback {
        void onCameraStarted();

        void onCameraFailure();
    }

    /**
     * Receives the outcome of captureImage and of each finished recording.
     */
    public interface OnCameraResultCallback {
        void onFileSaved(File file, MediaType mediaType);

        void onError(String message);
    }

    public interface ImageAnalyzeCallback {
        /**
         * Analyzes a frame; it must close it.
         */
        void analyze(ImageProxy image);
    }

    private final Fragment mFragment;
    private final PreviewView mPreviewView;
    /**
     * Mask of USE_ bits, read again at every bind.
     */
    private final int mUseCase;
    private final Executor mMainExecutor;
    /**
     * Set when the provider future completes in the constructor's listener.
     */
    private ProcessCameraProvider mProvider;
    /**
     * Camera of the last bind; null before the first one.
     */
    private Camera mCamera;
    private final Preview mPreview = new Preview.Builder().build();
    /**
     * These three are created anew on each bind, only when the mask holds their bit, and stay null
     * otherwise.
     */
    private ImageCapture mImageCapture;
    private VideoCapture<Recorder> mVideoCapture;
    private ImageAnalysis mImageAnalysis;
    private ImageAnalyzeCallback mAnalyzeCallback;
    /**
     * Remembers that analysis was requested, so a rebind puts the analyzer on the new
     * ImageAnalysis.
     */
    private boolean mAnalysisRunning;
    /**
     * Non-null from the start of a recording until its Finalize event arrives.
     */
    private Recording mRecording;
    /**
     * True while a picture is being saved or a recording runs; captureImage does nothing while it
     * is set.
     */
    private boolean mJobInProgress;
    private int mFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * An ImageCapture flash mode, stepped by cycleFlashMode and used at each bind.
     */
    private int mFlashMode;
    private boolean mTorchOn;
    private OnCameraResultCallback mResultCallback;
    private final List<IntConsumer> mFacingCallbacks = new ArrayList<>();
    private final List<IntConsumer> mFlashModeCallbacks = new ArrayList<>();

    public CameraXController(Fragment fragment, OnCameraStartedCallback listener, PreviewView previewView, int useCase, int flashUiMode) {
        mFragment = fragment;
        mPreviewView = previewView;
        mUseCase = useCase;
        // A flashUiMode of 2 starts with the flash off; any other value starts with auto.
        mFlashMode = flashUiMode == 2 ? ImageCapture.FLASH_MODE_OFF : ImageCapture.FLASH_MODE_AUTO;
        final Context context = fragment.requireContext();
        mMainExecutor = ContextCompat.getMainExecutor(context);
        // The listener runs on the main executor, so the first bind and the started callbacks
        // happen on the main thread.
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            try {
                mProvider = future.get();
                // If the wanted lens is missing, the other one is tried; e.g. a device with only a
                // front camera starts facing front.
                if (!mProvider.hasCamera(selector(mFacing))) {
                    mFacing = mFacing == CameraSelector.LENS_FACING_BACK ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
                }
                bind();
                listener.onCameraStarted();
            } catch (Exception e) {
                LOG.error("Camera failed to start: %s", e);
                listener.onCameraFailure();
            }
        }, mMainExecutor);
    }

    /**
     * @return whether the device has a camera of this lens facing
     */
    public static boolean isCameraAvailable(int facing) {
        // Blocks until the provider is ready; any exception counts as no camera.
        try {
            return ProcessCameraProvider.getInstance(AndroidUtil.getContext()).get().hasCamera(selector(facing));
        } catch (Exception e) {
            return false;
        }
    }

    private static CameraSelector selector(int facing) {
        return new CameraSelector.Builder().requireLensFacing(facing).build();
    }

    private void bind() {
        // Unbinding first lets the one Preview be bound again together with the new use cases.
        mProvider.unbindAll();
        final List<UseCase> useCases = new ArrayList<>();
        // The preview is bound every time, whether or not the mask holds USE_PREVIEW.
        mPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        useCases.add(mPreview);
        if ((mUseCase & USE_IMAGE) != 0) {
            // Built with the current flash mode, so a rebind keeps the mode chosen earlier.
            mImageCapture = new ImageCapture.Builder().setFlashMode(mFlashMode).build();
            useCases.add(mImageCapture);
        }
        if ((mUseCase & USE_VIDEO) != 0) {
            mVideoCapture = VideoCapture.withOutput(new Recorder.Builder().build());
            useCases.add(mVideoCapture);
        }
        if ((mUseCase & USE_ANALYSIS) != 0) {
            // Keeps only the newest frame and drops the others while the analyzer is busy.
            mImageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            useCases.add(mImageAnalysis);
            // The new ImageAnalysis has no analyzer, so analysis that was running is attached
            // again.
            if (mAnalysisRunning) {
                startImageAnalysis();
            }
        }
        // Bound to the fragment's view lifecycle, so the fragment's view must exist when this
        // runs.
        mCamera = mProvider.bindToLifecycle(mFragment.getViewLifecycleOwner(), selector(mFacing), useCases.toArray(new UseCase[0]));
    }

    public void registerOnResultSavedCallback(OnCameraResultCallback callback) {
        // There is only one result callback; a later one replaces the earlier.
        mResultCallback = callback;
    }

    public void registerCameraFacingChangedCallback(IntConsumer callback) {
        mFacingCallbacks.add(callback);
    }

    public void registerFlashModeChangedCallback(IntConsumer callback) {
        mFlashModeCallbacks.add(callback);
    }

    public void setImageAnalysisCallback(ImageAnalyzeCallback callback) {
        mAnalyzeCallback = callback;
    }

    public void clearOnImageAnalysisCallback() {
        mAnalyzeCallback = null;
    }

    public void startImageAnalysis() {
        // Does nothing unless the mask held USE_ANALYSIS and a bind has run.
        if (mImageAnalysis != null) {
            mAnalysisRunning = true;
            mImageAnalysis.setAnalyzer(mMainExecutor, image -> {
                // Read for each frame so the callback can be swapped or cleared while analysis
                // runs; with no callback the frame is closed so later frames can arrive.
                final ImageAnalyzeCallback callback = mAnalyzeCallback;
                if (callback == null) {
                    image.close();
                } else {
                    callback.analyze(image);
                }
            });
        }
    }

    public void stopImageAnalysis() {
        if (mImageAnalysis != null) {
            mAnalysisRunning = false;
            mImageAnalysis.clearAnalyzer();
        }
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public void switchCameraFacing() {
        final int facing = mFacing == CameraSelector.LENS_FACING_BACK ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
        // Stays on the current lens if the device lacks the other one, and no listener is told.
        if (!isCameraAvailable(facing)) {
            return;
        }
        mFacing = facing;
        // Rebinding recreates every use case for the new lens.
        bind();
        for (IntConsumer callback : mFacingCallbacks) {
            callback.accept(mFacing);
        }
    }

    public boolean isFlashAvailable() {
        return mCamera != null && mCamera.getCameraInfo().hasFlashUnit();
    }

    public int getFlashMode() {
        return mFlashMode;
    }

    /**
     * Flash auto, on, off and auto again.
     */
    public void cycleFlashMode() {
        // Steps through the three ImageCapture modes and wraps around; e.g. 2 + 1 = 3, and 3 mod 3
        // gives 0.
        mFlashMode = (mFlashMode + 1) % 3;
        // Without image capture the mode is still kept and used at the next bind.
        if (mImageCapture != null) {
            mImageCapture.setFlashMode(mFlashMode);
        }
        notifyFlashMode();
    }

    public void toggleCameraTorch() {
        // Needs a bound camera that has a flash unit.
        if (!isFlashAvailable()) {
            return;
        }
        mTorchOn = !mTorchOn;
        mCamera.getCameraControl().enableTorch(mTorchOn);
        // Listeners see ON while the torch is lit and OFF after it goes out; the ImageCapture
        // flash mode is not changed here.
        mFlashMode = mTorchOn ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF;
        notifyFlashMode();
    }

    private void notifyFlashMode() {
        for (IntConsumer callback : mFlashModeCallbacks) {
            callback.accept(mFlashMode);
        }
    }

    /**
     * @param orientation a {@link android.view.Surface} rotation
     */
    public void setOrientation(int orientation) {
        // Only the capture use cases get the rotation, not the preview.
        if (mImageCapture != null) {
            mImageCapture.setTargetRotation(orientation);
        }
        if (mVideoCapture != null) {
            mVideoCapture.setTargetRotation(orientation);
        }
    }

    public boolean isJobInProgress() {
        return mJobInProgress;
    }

    public void captureImage() {
        // Ignored without image capture, or while a picture or recording is still in progress.
        if (mImageCapture == null || mJobInProgress) {
            return;
        }
        mJobInProgress = true;
        // The file is named after the current instant and ends in .jpg.
        final File file = FileStorageManager.getInstance().createCacheFile(CameraFileNameFormatter.getCapturedImageName(Instant.now()) + ".jpg");
        mImageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), mMainExecutor,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                        // Both callbacks run on the main executor and clear the flag before
                        // reporting.
                        mJobInProgress = false;
                        if (mResultCallback != null) {
                            mResultCallback.onFileSaved(file, MediaType.IMAGE);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        mJobInProgress = false;
                        if (mResultCallback != null) {
                            mResultCallback.onError(exception.getMessage());
                        }
                    }
                });
    }

    public boolean hasVideoCaptureCapabilities() {
        // True only when video capture is bound and the camera offers at least one SDR quality.
        return mVideoCapture != null && mCamera != null
                && !Recorder.getVideoCapabilities(mCamera.getCameraInfo()).getSupportedQualities(androidx.camera.core.DynamicRange.SDR).isEmpty();
    }

    public boolean isCapturingVideo() {
        return mRecording != null;
    }

    /**
     * @return whether the recording started
     */
    @SuppressLint("MissingPermission")
    public boolean startVideoCapture() {
        // Refuses while a recording runs; the caller sees this as false.
        if (!hasVideoCaptureCapabilities() || mRecording != null) {
            return false;
        }
        final File file = FileStorageManager.getInstance().createCacheFile(CameraFileNameFormatter.getCapturedVideoName(Instant.now()) + ".mp4");
        // Also keeps captureImage from running until the recording finalizes.
        mJobInProgress = true;
        // Audio is recorded too, and this method does not check for the audio recording
        // permission.
        mRecording = mVideoCapture.getOutput()
                .prepareRecording(mFragment.requireContext(), new FileOutputOptions.Builder(file).build())
                .withAudioEnabled()
                .start(mMainExecutor, event -> {
                    // Finalize ends every recording, with or without an error, so all recording
                    // state is reset here.
                    if (event instanceof VideoRecordEvent.Finalize) {
                        final VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
                        mRecording = null;
                        mJobInProgress = false;
                        // The state is reset even when no result callback is set.
                        if (mResultCallback == null) {
                            return;
                        }
                        if (finalize.hasError()) {
                            mResultCallback.onError("Video capture failed: " + finalize.getError());
                        } else {
                            mResultCallback.onFileSaved(file, MediaType.VIDEO);
                        }
                    }
                });
        return true;
    }

    public void endVideoCapture() {
        if (mRecording != null) {
            // Stopping does not finish at once; the file or error arrives later with the Finalize
            // event.
            mRecording.stop();
        }
    }
}
