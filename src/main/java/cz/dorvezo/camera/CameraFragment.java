/*
 * Hosts a full-screen CameraX preview with a capture button, a flash button, a front/rear switch
 * button and a video recording indicator, and reports saved photos or videos to the host activity.
 * The host activity must implement CameraFragmentInterface, which supplies the use-case bit mask,
 * the flash UI mode and whether capture controls are shown. The camera is created only once the
 * fragment is resumed, and CameraListener routes the start result either into onCameraReady or
 * into a toast that finishes the activity. After start, CameraXController callbacks for facing,
 * flash mode and saved files drive the button states. A tap takes a photo and a long press records
 * video until the finger lifts.
 */
package cz.dorvezo.camera;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageCapture;
import androidx.camera.view.PreviewView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

import java.io.File;
import java.util.HashMap;

public class CameraFragment extends Fragment implements CameraXController.OnCameraResultCallback, SystemUIControlFragment {

    /**
     * Contract the host activity must fulfil; getFragmentInterface casts requireActivity() to it,
     * so a host that does not implement it throws ClassCastException on first use.
     */
    public interface CameraFragmentInterface {

        /**
         * Bit mask read by the video and image checks: bit 2 gates photo capture and bit 4 gates
         * video, so 6 allows both and 2 allows photos only.
         */
        int getCameraUseCase();

        /**
         * 0 hides the flash button entirely, 2 makes it a torch toggle with a torch icon for the
         * off state, and any other value cycles the controller's flash modes.
         */
        int getFlashUiModeSetting();

        boolean shouldShowCapturingUi();

        default void onCameraResult(File file, MediaType mediaType) {
            // Do nothing by default
        }

        default void onCameraStarted() {
        }
    }

    /**
     * Boolean argument key; photo capture on tap needs this set to true as well as use-case bit 2.
     */
    public static final String EXTRA_CAPTURE_IMAGE = "_capture_image";
    /**
     * Boolean argument key; long-press video needs this set to true as well as use-case bit 4.
     */
    public static final String EXTRA_CAPTURE_VIDEO = "_capture_video";

    /**
     * Bridges the controller's start callbacks into this fragment: success runs onCameraReady, and
     * failure shows a toast and finishes the host activity.
     */
    private class CameraListener implements CameraXController.OnCameraStartedCallback {
        @Override
        public void onCameraStarted() {
            onCameraReady();
        }

        @Override
        public void onCameraFailure() {
            showCameraMissingAndFinish();
        }
    }

    private static final Log LOG = new Log(CameraFragment.class);

    private PreviewView mPreviewView;
    private CameraXController mCameraController;
    /**
     * Stays true after a failed start, so isCameraStarted blocks retries until onDestroyView
     * resets it.
     */
    private boolean mCameraStartAttempted;
    private ImageView mCaptureButton;
    private ImageView mCloseButton;
    private ImageSwitcher mFlashModeButton;
    private ImageView mSwitchFacingButton;

    private final int SENSORS_FREQUENCY = 3;
    private DeviceOrientationCatcher mDeviceOrientationCatcher;

    /**
     * Icons for the switch button keyed by facing value, 0 for front and 1 for rear, looked up
     * with the controller's current facing.
     */
    private HashMap<Integer, Drawable> mCameraSwitchDrawables;

    private Drawable mPressedDrawable;
    private Drawable mNormalDrawable;

    // Video
    private View mRecordingContainer;
    private Chronometer mRecordingTime;
    private TextView mHintView;
    /**
     * Recomputed by updateVideoEnabledState; gates startVideoCapture and endVideoCapture so a tap
     * never touches video recording when video is off.
     */
    private boolean mVideoEnabledCurrent;

    // Animation
    private static final long ANIMATION_FLASH_SLOW_MILLIS = 100;
    private static final long ANIMATION_FLASH_FAST_MILLIS = 50;

    /**
     * Guards onFlashModeButtonClicked; cleared when the controller reports no flash for the
     * current camera.
     */
    private boolean mFlashAvailable = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        mPreviewView = view.findViewById(R.id.camera_preview);
        mHintView = view.findViewById(R.id.hint);

        // initButtons must run first: hideButtons and initDrawables use the button fields it
        // assigns.
        initButtons(view);
        // Controls stay hidden until the camera is ready and restoreButtonState shows the ones
        // that apply.
        hideButtons();
        initDrawables(view);
        initRecordingVariables(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lays the UI container above the bottom system inset reported once the bars are hidden,
        // so the buttons are not drawn under the navigation area.
        getSystemUIController()
                .hideSystemBars(getViewLifecycleOwner())
                .observe(getViewLifecycleOwner(), insets -> {
                    view.findViewById(R.id.camera_ui_container)
                            .setPadding(0, 0, 0, insets.insetBottom);
                });
        // Starts only if already resumed; on first creation the posted call from onResume does the
        // start.
        attemptCameraStart();
    }

    /**
     * Has effect only after startCamera has created the controller; an earlier call is ignored.
     */
    public void setOnImageAnalyzeCallback(CameraXController.ImageAnalyzeCallback callback) {
        if (mCameraController != null) {
            mCameraController.setImageAnalysisCallback(callback);
            mCameraController.startImageAnalysis();
        }
    }

    public void clearOnImageAnalyzeCallback() {
        if (mCameraController == null) {
            return;
        }
        mCameraController.clearOnImageAnalysisCallback();
        mCameraController.stopImageAnalysis();
    }

    /**
     * Start camera
     *
     * @param listener notified when the camera has started or failed to start
     */
    protected void startCamera(CameraXController.OnCameraStartedCallback listener) {
        // A second call while a controller exists or a start was already attempted is ignored, so
        // only one controller is built per view.
        if (isCameraStarted()) {
            return;
        }
        mCameraStartAttempted = true;
        mCameraController = new CameraXController(
                this,
                listener,
                mPreviewView,
                getFragmentInterface().getCameraUseCase(),
                getFragmentInterface().getFlashUiModeSetting());
        // Routes onFileSaved and onError of this fragment from the controller.
        mCameraController.registerOnResultSavedCallback(this);
    }

    protected boolean isCameraStarted() {
        // True even if the attempt failed and the controller was never set, which keeps repeated
        // onResume calls from restarting the camera.
        return mCameraController != null || mCameraStartAttempted;
    }

    private void showCameraMissingAndFinish() {
        ToastUtil.longToast(R.string.login_scan_camera_missing);
        requireActivity().finish();
    }

    /**
     * Two separately mutated copies of the same icon let the pressed copy be tinted without
     * changing the normal one.
     */
    private void initDrawables(final View view) {
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));

        StateListDrawable captureStateDrawable = new StateListDrawable();
        captureStateDrawable.addState(
                new int[] { android.R.attr.state_pressed },
                mPressedDrawable);
        // An empty state set matches any state, so it must be added after the pressed entry, or
        // the pressed icon would never be chosen.
        captureStateDrawable.addState(new int[]{}, mNormalDrawable);

        mCaptureButton.setImageDrawable(captureStateDrawable);
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));

        mCameraSwitchDrawables = new HashMap<>();
        mCameraSwitchDrawables.put(0, AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp));
        mCameraSwitchDrawables.put(1, AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp));

    }

    private void initRecordingVariables(View view) {
        mRecordingContainer = view.findViewById(R.id.recording_container);
        // Hidden from the start; updateVideoCaptureUI later toggles it between VISIBLE and
        // INVISIBLE.
        mRecordingContainer.setVisibility(View.GONE);
        ImageView recordIcon = view.findViewById(R.id.recording_icon);
        final Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(drawable, AndroidUtil.getColor(R.color.capture_pressed_color));
        recordIcon.setImageDrawable(drawable);
        mRecordingTime = view.findViewById(R.id.recording_time);
    }

    /**
     * @return true if video is allowed
     */
    private boolean isVideoEnabledDefault() {
        // Requires both the argument flag and use-case bit 4; for example use case 2 with the flag
        // set still returns false.
        return getArguments() != null && getArguments().getBoolean(CameraFragment.EXTRA_CAPTURE_VIDEO)
                && (getFragmentInterface().getCameraUseCase() & 4) == 4;
    }

    private boolean isImageEnabledDefault() {
        return getArguments() != null && getArguments().getBoolean(CameraFragment.EXTRA_CAPTURE_IMAGE)
                && (getFragmentInterface().getCameraUseCase() & 2) == 2;
    }

    private void initButtons(View root) {
        mCaptureButton = root.findViewById(R.id.btn_capture);
        // Without image capture the button gets no click listener, so a short tap does nothing,
        // though touch feedback and a long press can still apply.
        if (isImageEnabledDefault()) {
            mCaptureButton.setOnClickListener(this::onCaptureClick);
        }
        mCloseButton = root.findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(v -> requireActivity().finish());
        mCaptureButton.setOnTouchListener(this::onCaptureButtonTouch);

        if (isVideoEnabledDefault()) {
            mCaptureButton.setOnLongClickListener(this::onCaptureLongClick);
        }

        initFlashButton(root);

        mSwitchFacingButton = root.findViewById(R.id.camera_switch);
        mSwitchFacingButton.setOnClickListener(this::onFacingSwitchButtonClicked);
    }


    /**
     * The switcher field is assigned even in mode 0 so hideButtons and setFlashAvailable can still
     * set its visibility.
     */
    private void initFlashButton(View root) {
        mFlashModeButton = root.findViewById(R.id.btn_flash);
        final int uiMode = getFragmentInterface().getFlashUiModeSetting();
        if (uiMode == 0) {
            return;
        }
        mFlashModeButton.setOnClickListener(this::onFlashModeButtonClicked);
        // The factory has to be set before any setImageDrawable on the switcher, which is why
        // flashModeChanged runs only after it.
        mFlashModeButton.setFactory(this::getFlashImageView);
        mFlashModeButton.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in));
        mFlashModeButton.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out));
        // In torch mode the off state shows the torch icon, as set by flashModeChanged.
        if (uiMode == 2) {
            flashModeChanged(ImageCapture.FLASH_MODE_OFF);
        }
    }

    private void hideButtons() {
        mCaptureButton.setVisibility(View.GONE);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }

    /**
     * Brings the controls back after camera start, a finished touch, or a save error; the switch
     * button appears only when both front and rear cameras exist.
     */
    private void restoreButtonState() {
        if (getFragmentInterface().shouldShowCapturingUi()) {
            mCaptureButton.setVisibility(View.VISIBLE);
            if (CameraXController.isCameraAvailable(0) && CameraXController.isCameraAvailable(1)) {
                mSwitchFacingButton.setVisibility(View.VISIBLE);
                if (mCameraController != null) {
                    mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(mCameraController.getCameraFacing()));
                }
            } else {
                mSwitchFacingButton.setVisibility(View.GONE);
            }
        } else {
            mCaptureButton.setVisibility(View.GONE);
            mSwitchFacingButton.setVisibility(View.GONE);
        }

        // Flash shows only if the host enables it, a controller exists and the current camera has
        // a flash; otherwise it is hidden and clicks are ignored.
        if (getFragmentInterface().getFlashUiModeSetting() != 0 && mCameraController != null && mCameraController.isFlashAvailable()) {
            mFlashModeButton.setVisibility(View.VISIBLE);
            flashModeChanged(mCameraController.getFlashMode());
        } else {
            setFlashAvailable(false);
        }
    }

    private void updateVideoCaptureUI() {
        updateVideoEnabledState();
        if (mCameraController != null && mCameraController.isCapturingVideo()) {
            mRecordingContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space in the layout after the first
            // update.
            mRecordingContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Video capture can be disabled automatically according to some conditions.
     * For example if the camera has no video capture capabilities.
     */
    private void updateVideoEnabledState() {
        // Video needs the default permission and also controller support for the current camera,
        // so this is re-run whenever facing changes.
        mVideoEnabledCurrent = isVideoEnabledDefault()
            && mCameraController != null
            && mCameraController.hasVideoCaptureCapabilities();

        if (mVideoEnabledCurrent) {
            mHintView.setVisibility(View.VISIBLE);
            // The hint text depends on whether a short tap still takes a photo.
            mHintView.setText(isImageEnabledDefault() ? R.string.lbl_hold_for_video : R.string.lbl_hold_to_capture_video);
            mCaptureButton.setOnLongClickListener(this::onCaptureLongClick);
            LOG.info("Video enabled");
        } else {
            mHintView.setVisibility(View.GONE);
            mCaptureButton.setOnLongClickListener(null);
            LOG.info("Video disabled");
        }
    }

    private void createOrientationCatcher() {
        // Orientation changes are forwarded to the controller; the catcher is stopped in onPause
        // and onDestroyView and restarted in onResume.
        mDeviceOrientationCatcher = new DeviceOrientationCatcher(requireContext(), 10);

        mDeviceOrientationCatcher.setChangedCallback(orientation -> {
            mCameraController.setOrientation(orientation);
        });

        mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
    }

    private void attemptCameraStart() {
        if (isCameraStarted()) {
            return;
        }

        // Creating the controller only while resumed means a start requested earlier is dropped
        // and retried by the next onResume.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            startCamera(new CameraListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
        }

        // Posting defers the state check until after onResume returns, so attemptCameraStart sees
        // the fragment as resumed.
        AndroidUtil.handler.post(this::attemptCameraStart);
    }

    @Override
    public void onPause() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }
        if (isCameraStarted()) {
            // Clearing both values lets the next view build a fresh controller against its own
            // PreviewView.
            mCameraController = null;
            mCameraStartAttempted = false;
        }
        super.onDestroyView();
    }

    private void setFlashAvailable(boolean flashAvailable) {
        if (!flashAvailable) {
            mFlashAvailable = false;
            mFlashModeButton.setVisibility(View.GONE);
        } else {
            mFlashAvailable = true;
            mFlashModeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after the controller reports a successful start; the callbacks registered here keep the
     * icons and video state in sync, and buttons are restored on the preview's next message so
     * layout is in place.
     */
    private void onCameraReady() {
        mCameraController.registerCameraFacingChangedCallback(this::cameraFacingSet);
        mCameraController.registerFlashModeChangedCallback(this::flashModeChanged);
        updateVideoEnabledState();
        createOrientationCatcher();
        mPreviewView.post(this::restoreButtonState);
        getFragmentInterface().onCameraStarted();
    }

    /**
     * Hides the controls while the photo is taken; they return through the touch-up path or
     * restoreButtonState in onError.
     */
    private void onCaptureClick(View ignored) {
        hideButtons();

        mCameraController.captureImage();

        // Animate on preview after capturing image
        final View rootview = requireView();

        // White overlay appears 100 ms after the tap and is cleared 50 ms later, at 150 ms.
        rootview.postDelayed(() -> {
            rootview.setForeground(new ColorDrawable(Color.WHITE));

            rootview.postDelayed(() ->
                            rootview.setForeground(null),

                    ANIMATION_FLASH_FAST_MILLIS);
        }, ANIMATION_FLASH_SLOW_MILLIS);
    }

    private boolean onCaptureLongClick(View ignored) {
        startVideoCapture();
        return true;
    }

    /**
     * Orientation updates are paused for the whole gesture so a photo or video is not re-oriented
     * mid-capture, and are restored on ACTION_UP or ACTION_CANCEL.
     */
    private boolean onCaptureButtonTouch(View view, MotionEvent event) {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.setChangedCallback(null);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switchToCapturingUI(view);
                break;
            case MotionEvent.ACTION_UP:
                endVideoCapture();
                switchToIdleUI(view);
                // If the controller is still busy with a capture, the controls restored by
                // switchToIdleUI are hidden again.
                if (mCameraController.isJobInProgress()) {
                    hideButtons();
                }
                break;
        }
        if (mDeviceOrientationCatcher != null
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            mDeviceOrientationCatcher.setChangedCallback(orientation -> {
                mCameraController.setOrientation(orientation);
            });
        }
        // Returning false leaves the event to the click and long-click listeners, so the tap and
        // long-press actions still fire.
        return false;
    }

    private void startVideoCapture() {
        if (!mVideoEnabledCurrent) {
            return;
        }
        // The timer runs only when the controller accepts the recording; otherwise a toast reports
        // the failure and the indicator stays hidden.
        if (mCameraController.startVideoCapture()) {
            mRecordingTime.setBase(SystemClock.elapsedRealtime());
            mRecordingTime.start();
        } else {
            Toast.makeText(getContext(), R.string.lbl_video_capture_failed, Toast.LENGTH_SHORT).show();
        }
        updateVideoCaptureUI();
    }

    /**
     * Called on every touch-up, so for a plain tap it ends a recording that was never started; the
     * controller decides what that does.
     */
    private void endVideoCapture() {
        if (!mVideoEnabledCurrent) {
            return;
        }
        mRecordingTime.stop();
        mCameraController.endVideoCapture();
    }

    private void onFacingSwitchButtonClicked(View ignored) {
        mCameraController.switchCameraFacing();
    }

    private void onFlashModeButtonClicked(View ignored) {
        if (!mFlashAvailable) {
            return;
        }
        // Mode 2 toggles the torch directly; other modes cycle through the controller's flash
        // modes, whose result comes back through flashModeChanged.
        if (getFragmentInterface().getFlashUiModeSetting() == 2) {
            mCameraController.toggleCameraTorch();
        } else {
            mCameraController.cycleFlashMode();
        }
    }

    /**
     * Called by the controller after a facing switch; flash and video support are checked again
     * because they can differ between the front and rear cameras.
     */
    private void cameraFacingSet(int facing) {
        mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(facing));
        setFlashAvailable(mCameraController.isFlashAvailable());
        updateVideoEnabledState();
    }

    private void flashModeChanged(int flashMode) {
        switch (flashMode) {
            case ImageCapture.FLASH_MODE_AUTO:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
                break;
            case ImageCapture.FLASH_MODE_ON:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
                break;
            // Covers FLASH_MODE_OFF and any other value; in torch mode it shows the torch icon.
            default:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(
                        getFragmentInterface().getFlashUiModeSetting() == 2
                                ? R.drawable.ic_flash_torch
                                : R.drawable.ic_flash_off));
                break;
        }
    }

    @Override
    public void onFileSaved(File file, MediaType mediaType) {
        // Hides the recording indicator once a video has been saved, then passes the file to the
        // host.
        updateVideoCaptureUI();
        getFragmentInterface().onCameraResult(file, mediaType);
    }

    @Override
    public void onError(String message) {
        // Stops the timer in case a recording failed, then restores the controls hidden during
        // capture.
        mRecordingTime.stop();
        updateVideoCaptureUI();

        LOG.error("Error saving capture result. Message: " + message);
        Toast.makeText(getContext(), getString(R.string.camerax_error_saving_capture), Toast.LENGTH_SHORT).show();
        restoreButtonState();
    }

    private void switchToIdleUI(View view) {
        animateView(view, R.anim.zoom_in);
        mCaptureButton.setImageDrawable(mNormalDrawable);
        restoreButtonState();
    }

    private void switchToCapturingUI(View view) {
        animateView(view, R.anim.zoom_out);
        mCaptureButton.setImageDrawable(mPressedDrawable);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }


    private void animateView(View view, int animation) {
        final Animation in = AnimationUtils.loadAnimation(getContext(), animation);
        view.bringToFront();
        // Fill-after keeps the zoom's final scale until the opposite animation replaces it on the
        // next touch.
        in.setFillAfter(true);
        view.startAnimation(in);
    }

    private ImageView getFlashImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Match-parent in both dimensions, so each switcher child fills the flash button.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        return imageView;
    }

    private CameraFragmentInterface getFragmentInterface() {
        return (CameraFragmentInterface) requireActivity();
    }

}
