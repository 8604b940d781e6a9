/*
 * Drives a call screen for the call that GuiCallHandler reports as controlled: it reacts to the
 * click callbacks for answer, reject, hang up, mute and camera switching, and turns each into
 * calls on the softphone Instance. The controlled call's state is mirrored into a LiveData that is
 * combined with the proximity sensor to show or hide a dialog that blocks the UI while an incoming
 * call rings. Availability flags for camera, microphone and storage follow permission results; a
 * denial shows a snackbar and queues the permission, and onResume grants it once it is held.
 * Subclasses draw the camera icon and mute state through the two abstract methods, and must supply
 * the view and CallActionListener before snackbars or dialogs are used.
 */
package cz.dorvezo.softphone.call.fragment;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.VideoInstance;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.call.RedirectType;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.sensors.SensorsService;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public abstract class BaseCallFragment extends Fragment implements BaseCallViewMvx.Listener, Listeners.OnMediaStatusChanged, Listeners.OnCallStateChanged, Listeners.OnNewCall, GuiCallHandler.Listener, OnPermissionResult, CallRedirectionManager.OnStateChangedCallback{
    public static final Log LOG = new Log(BaseCallFragment.class);
    // True if controlled call is a conference
    protected boolean mConferenceSelected;
    /**
     * State of the controlled call only, written with postValue so updates may come from any
     * thread; it feeds the proximity-dialog combination built in onCreate.
     */
    protected final MutableLiveData<Call.State> mLiveCallState = new MutableLiveData<>();

    protected GuiCallHandler mGuiCallHandler;
    /**
     * Refreshed by updateControlledCall from GuiCallHandler; null when there is no controlled call
     * or right after a hangup.
     */
    protected CallEvent mControlledCall;
    protected CallActionListener mCallActionListener;

    private BaseCallViewMvx mBaseCallViewMvx;
    /**
     * Holds at most one Front and one Back entry; built lazily by enumerateCameras, so readers
     * check for null first.
     */
    protected Map<CameraInfo.Position, CameraInfo> mCameras;
    /**
     * Set true by onPermissionGranted, set false only in onPermissionDenied when a snackbar was
     * actually shown.
     */
    private boolean mVideoAvailable, mStorageAvailable, mAudioAvailable;
    /**
     * Permissions to recheck in onResume; kept null rather than empty when nothing is pending.
     */
    private HashSet<String> mCheckPermissionOnResume;
    private SnackBarHolder mSnackbarHolder;

    /**
     * One dialog instance is shown, but hiding uses whatever copy the fragment manager holds under
     * the tag.
     */
    private final DisableUiOnCallScreenDialog mDisableUiOnCallScreenDialog = new DisableUiOnCallScreenDialog();
    protected CallRedirectionManager mCallRedirectionManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGuiCallHandler = getService(GuiCallHandler.class);
        mGuiCallHandler.registerListener(this);

        mCallRedirectionManager = getService(CallRedirectionManager.class);
        disposeWhenDestroyed(mCallRedirectionManager.registerOnStateChangedCallback(this));

        // The dialog is wanted only while the sensor reads Covered, the call is IncomingRinging
        // and the preference is on; distinctUntilChanged keeps the observer from running again for
        // an unchanged result.
        LiveData<Boolean> shouldShowDialog = FluentLiveData.of(getService(SensorsService.class).getProximityState()).combineLatest(FluentLiveData.of(mLiveCallState), ((proximityState, callState) -> {
            boolean shouldDisable = proximityState == SensorsService.ProximityState.Covered && callState == Call.State.IncomingRinging;
            return shouldDisable && Instance.preferences.useProximitySensorForIncomingCalls.get();
        })).distinctUntilChanged().get();

        shouldShowDialog.observe(this, shouldShow -> {
            // by its tag: when the screen is recreated, the one shown is the copy the system restored, not this fragment's
            final DisableUiOnCallScreenDialog shown = (DisableUiOnCallScreenDialog) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (shouldShow) {
                mDisableUiOnCallScreenDialog.show(requireActivity().getSupportFragmentManager(), "dialog");
            } else if (shown != null) {
                shown.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCheckPermissionOnResume != null) {
            // Granted permissions are collected first and removed after the loop, because removing
            // from the HashSet while iterating it throws ConcurrentModificationException.
            ArrayList<String> delete = new ArrayList<>();
            for (String permission : mCheckPermissionOnResume) {
                if (AndroidUtil.checkPermission(permission)) {
                    onPermissionGranted(permission);
                    delete.add(permission);
                }
            }
            delete.forEach(mCheckPermissionOnResume::remove);
            // Returning to null lets showPermissionSnack and onPermissionDenied recreate the set
            // on demand.
            if (mCheckPermissionOnResume.isEmpty())
                mCheckPermissionOnResume = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerListener in onCreate so no call events arrive after the fragment is
        // destroyed.
        mGuiCallHandler.unregisterListener(this);

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // A camera permission granted before the view exists still sets mVideoAvailable.
        if (Permission.check("android.permission.CAMERA"))
            onPermissionGranted("android.permission.CAMERA");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a controlled call the icon setup is skipped; cameras are enumerated later on
        // demand.
        if (!updateControlledCall()) {
            return;
        }
        // Reuses the media-status handler to set the initial icon: videocam-off when outgoing
        // video is unavailable.
        onMediaStatusChanged(mControlledCall);
        enumerateCameras();
        // With outgoing video available the icon is set again from the freshly enumerated cameras,
        // giving front or rear.
        if (Instance.Calls.isVideoAvailable(mControlledCall).outgoing) {
            setCameraIcon();
        }
    }

    @Override
    public void onNewCall(CallEvent event) {
        // Posts the state of any new call, not only the controlled one, unlike onCallStateChanged.
        mLiveCallState.postValue(Instance.Calls.getState(event));
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        // Calls are matched by event id; state changes of other calls do not reach the LiveData.
        if (mControlledCall != null && mControlledCall.getEventId() == event.getEventId()) {
            mLiveCallState.postValue(state);
        }

        // On Established at most one missing permission is handled, checked in order microphone,
        // camera (only if outgoing video is desired), storage (only if all calls are recorded).
        if (state == Call.State.Established) {
            if (!AndroidUtil.checkPermission("android.permission.RECORD_AUDIO")) {
                onPermissionDenied("android.permission.RECORD_AUDIO");
            } else if (!AndroidUtil.checkPermission("android.permission.CAMERA") && Instance.Calls.getDesiredMedia(event).outgoingVideoEnabled) {
                onPermissionDenied("android.permission.CAMERA");
            } else if (!AndroidUtil.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                    && SoftphoneGuiContext.instance().recordAllCalls.get()) {
                onPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
    }

    protected boolean updateControlledCall() {
        mControlledCall = mGuiCallHandler.getControlledCall();
        if (mControlledCall != null) {
            mLiveCallState.postValue(Instance.Calls.getState(mControlledCall));
        }
        // True when a controlled call exists; most click handlers use this as their guard.
        return mControlledCall != null;
    }

    protected void setBaseView(final BaseCallViewMvx baseCallViewMvx) {
        mBaseCallViewMvx = baseCallViewMvx;
    }

    @Override
    public void onCameraClicked() {
        // Toggle rule, e.g. current front with both cameras gives Back; current back gives Front;
        // no front camera but a back one gives Back; no camera matched or current null with both
        // present gives Front; neither present does nothing.
        final CameraInfo cameraInfo = VideoInstance.getCurrentCamera();
        if (mCameras == null) {
            enumerateCameras();
        }
        final CameraInfo front = mCameras.get(CameraInfo.Position.Front);
        if (mCameras.containsKey(CameraInfo.Position.Back) && (front == null || front.equals(cameraInfo))) {
            switchCamera(CameraInfo.Position.Back);
        } else if (front != null) {
            switchCamera(CameraInfo.Position.Front);
        }
    }


    @Override
    public void onMuteClicked() {
        // Without the microphone permission the click opens a dialog leading to app settings
        // instead of toggling mute.
        if (!isAudioAvaiable()) {
            getDialogManager().showMicPermissionDialog(this::onSettingsClicked);
            return;
        }
        // The new value flips the engine's current mute state, not a local flag, so UI and engine
        // stay aligned.
        final boolean mute = !Instance.Audio.isMuted();
        Instance.Audio.setMuted(mute);
        changeMuteState(mute);

    }

    private void onSettingsClicked() {
        Util.showAppSettings();
    }

    @Override
    public void onHangupClicked(String origin) {
        if (updateControlledCall()) {
            // A conference hangs up each member call; otherwise only the controlled call ends.
            if (mGuiCallHandler.shouldPresentConference()) {
                for (CallEvent call : Instance.Calls.Conferences.getCalls(mControlledCall)) {
                    Instance.Calls.hangup(call, "User click in call fragment. Origin: "  + origin);
                }
            } else {
                Instance.Calls.hangup(mControlledCall, "User click in call fragment. Origin: " + origin);
            }
            // Cleared so a stale call is not reused; the next handler refreshes it through
            // updateControlledCall.
            mControlledCall = null;
        }
    }

    @Override
    public void onMediaStatusChanged(CallEvent event) {
        // The controlled call is refreshed first; media events for other calls are ignored.
        if (updateControlledCall() && event.getEventId() == mControlledCall.getEventId()) {
            final Call.AvailableVideo available = Instance.Calls.isVideoAvailable(event);
            if (!available.outgoing) {
                setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
            } else {
                setCameraIcon();
            }
        }
    }

    protected void onStopVideoClicked() {
        if (!updateControlledCall()) {
            return;
        }
        Instance.Calls.setDesiredMedia(mControlledCall, new Call.DesiredMedia(true, false));
        // The icon switches to videocam-off immediately, without waiting for a media status
        // callback.
        setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
    }

    protected void onStartVideoClicked() {
        // isVideoAvailable may show a permission snackbar as a side effect and then returns false.
        if (!isVideoAvailable()) {
            return;
        }
        if (updateControlledCall()) {
            Instance.Calls.setDesiredMedia(mControlledCall, new Call.DesiredMedia(true, true));
        }
    }


    protected void switchCamera(final CameraInfo.Position newPosition) {

        // Callers must pass a position present in mCameras for Front or Back, as onCameraClicked
        // does.
        if (!isVideoAvailable()) {
            setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
            return;
        }

        switch (newPosition) {
            // Unknown means no usable camera, so outgoing video is stopped.
            case Unknown:
                onStopVideoClicked();
                break;
            case Front: {
                final CameraInfo current = VideoInstance.getCurrentCamera();
                // Switches only when no camera is active or the active one differs, avoiding a
                // needless switch and icon change.
                if (null == current || !Objects.equals(mCameras.get(CameraInfo.Position.Front).id,
                        current.id)) {
                    VideoInstance.switchCamera(mCameras.get(CameraInfo.Position.Front).id);
                    setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp));
                }

                // Video is requested again even when the camera was already the right one.
                onStartVideoClicked();
                break;
            }
            case Back: {
                final CameraInfo current = VideoInstance.getCurrentCamera();
                if (null == current || !Objects.equals(mCameras.get(CameraInfo.Position.Back).id,
                        current.id)) {
                    VideoInstance.switchCamera(mCameras.get(CameraInfo.Position.Back).id);
                    setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp));
                }

                onStartVideoClicked();
                break;
            }
        }
    }

    private void setCameraIcon() {
        if (mCameras == null) {
            enumerateCameras();
        }
        // With no camera reported by the system, the icon is left unchanged; the same holds when
        // the current camera matches neither stored entry.
        final int cameras = Camera.getNumberOfCameras();
        if (cameras > 0) {
            final CameraInfo current = VideoInstance.getCurrentCamera();

            if (current == null) {
                return;
            }

            if (mCameras.containsKey(CameraInfo.Position.Front) && mCameras.get(CameraInfo.Position.Front).id.equals(current.id)) {
                setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp));
            } else if (mCameras.containsKey(CameraInfo.Position.Back) && mCameras.get(CameraInfo.Position.Back).id.equals(current.id)) {
                setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp));
            }
        }
    }

    private void enumerateCameras() {
        // Capacity is at least 2, the number of positions stored.
        mCameras = new HashMap<>(Math.max(2, Camera.getNumberOfCameras()));
        final CameraInfo[] cameraInfos = VideoInstance.enumerateCameras();

        // Iterating backwards makes the earliest camera of each position win, e.g. [front0, back1,
        // front2] stores front2, then overwrites it with front0, giving Front=front0 and
        // Back=back1.
        for (int index = cameraInfos.length - 1; index >= 0; index--) {
            final CameraInfo info = cameraInfos[index];

            if (info.position == CameraInfo.Position.Front) {
                mCameras.put(CameraInfo.Position.Front, info);
            } else if (info.position == CameraInfo.Position.Back) {
                mCameras.put(CameraInfo.Position.Back, info);
            }
        }
    }

    protected CallDialogManager getDialogManager() {
        // Requires setCallActionListener to have been called.
        return mCallActionListener.getDialogManager();
    }

    protected boolean isRecordingPossible() {
        // True when storage is granted or no denial snackbar is needed; false only when a snackbar
        // was shown or could not be shown.
        return mStorageAvailable || !showPermissionSnack("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public void onPermission(AggregatePermissionResult result) {
        // Grants are applied only when every requested permission was granted; partial results are
        // ignored here.
        if (result.allGranted()) {
            for (String p : result.getGrantedPermissions()) {
                onPermissionGranted(p);
            }
        }
    }

    public void setBaseCallViewMvx(BaseCallViewMvx mBaseCallViewMvx) {
        this.mBaseCallViewMvx = mBaseCallViewMvx;
    }

    public void setCallActionListener(CallActionListener mCallActionListener) {
        this.mCallActionListener = mCallActionListener;
    }

    protected boolean isAudioAvaiable() {
        // Falls back to a live permission check and never shows a snackbar.
        return mAudioAvailable || Permission.check("android.permission.RECORD_AUDIO");
    }

    protected boolean isVideoAvailable() {
        // E.g. flag false and Permissions reports no snack needed gives true; flag false and snack
        // shown gives false.
        return mVideoAvailable || !showPermissionSnack("android.permission.CAMERA");
    }

    private boolean showPermissionSnack(String withPermission) {
        // False means no snackbar is required, which callers read as the feature being usable.
        if (!Permissions.shouldShowPermissionDeniedSnack(withPermission)) {
            return false;
        }
        // Returns true without showing anything, so callers still treat the permission as denied.
        if (getView() == null || getActivity() == null) {
            LOG.warning("Cannot show snack without a view or activity!");
            return true;
        }
        // The microphone text is the default for any permission other than camera or storage.
        int text = R.string.microphone_denied_permanently;
        if (withPermission.equals("android.permission.CAMERA")) {
            text = R.string.camera_denied_permanently;
        } else if (withPermission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
            text = R.string.storage_denied_permanently;
        }
        boolean showRationale = Permission.shouldShowPermissionRationale(withPermission, getActivity());
        String actionText;
        Runnable action;
        // When no rationale should be shown the action opens app settings; otherwise it offers a
        // grant action.
        if (!showRationale) {
            actionText = AndroidUtil.getResources().getString(R.string.settings);
            action = this::onSettingsClicked;
        } else {
            actionText = AndroidUtil.getResources().getString(R.string.grant);
            if (withPermission.equals("android.permission.RECORD_AUDIO")) {
                // For the microphone the grant action unmutes through Instance.Audio rather than
                // requesting directly.
                action = () -> Instance.Audio.setMuted(false);
            } else {
                // The request reports back to onPermission, since this fragment is the
                // OnPermissionResult.
                action = () -> Permission.fromStrings(withPermission).request(this);
            }
        }
        // Needs mBaseCallViewMvx set through setBaseView or setBaseCallViewMvx.
        mBaseCallViewMvx.prepareLayoutForSnackBar();
        Snackbar snackbar = new Permissions.PermissionDeniedSnackBarBuilder(requireContext(),
                requireView()).withMessage(text)
                .withAction(actionText, action)
                .withCallback(SoftphoneTrackingContract.INSTANCE.permissionSnack(getService(TrackingService.class), withPermission))
                .buildAndShow();
        // Only the most recent snackbar is tracked for later dismissal.
        mSnackbarHolder = new SnackBarHolder(withPermission, snackbar);
        if (mCheckPermissionOnResume == null)
            mCheckPermissionOnResume = new HashSet<>();
        // Queued so that granting the permission in system settings is picked up in onResume.
        mCheckPermissionOnResume.add(withPermission);
        return true;
    }

    private void dismissSnackForPermission(String permission) {
        if (mSnackbarHolder != null) {
            // Dismisses only when the tracked snackbar belongs to this permission; otherwise it
            // stays tracked.
            if (mSnackbarHolder.canDismissSnackForPermission(permission)) {
                mSnackbarHolder = null;
            }
        }
    }

    public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are read as parallel arrays of the same length.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permissions[i]);
            } else {
                onPermissionDenied(permissions[i]);
            }
        }
    }

    protected void onPermissionGranted(String permission) {
        // Any snackbar for this permission is dismissed before the flag is set.
        dismissSnackForPermission(permission);
        switch (permission) {
            case "android.permission.CAMERA":
                mVideoAvailable = true;
                break;
            case "android.permission.RECORD_AUDIO":
                mAudioAvailable = true;
                // A microphone grant also unmutes, undoing the mute set on denial.
                Instance.Audio.setMuted(false);
                break;
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                mStorageAvailable = true;
                break;
        }
    }

    private void onPermissionDenied(String permission) {
        // Flags and UI change only when a snackbar was shown; the permission is queued for recheck
        // in every case.
        if (permission.equals("android.permission.CAMERA") && showPermissionSnack("android.permission.CAMERA")) {
            mVideoAvailable = false;
            setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        } else if (permission.equals("android.permission.RECORD_AUDIO") && showPermissionSnack("android.permission.RECORD_AUDIO")) {
            // Microphone denial shows the muted state through the subclass before clearing the
            // flag.
            changeMuteState(true);
            mAudioAvailable = false;
        } else if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE") && showPermissionSnack("android.permission.WRITE_EXTERNAL_STORAGE")) {
            mStorageAvailable = false;
        }
        if (mCheckPermissionOnResume == null)
            mCheckPermissionOnResume = new HashSet<>();
        mCheckPermissionOnResume.add(permission);
    }

    /**
     * Called with the icon to show; subclasses decide how it is displayed.
     */
    public abstract void setCameraIcon(Drawable drawable);

    public abstract void changeMuteState(boolean isMuted);

    @Override
    public void onRejectClicked(String origin) {
        if (updateControlledCall()) {
            Call.RejectReason reason = new Call.RejectReason(
                    "User click in call fragment. Origin: " + origin, Call.RejectReason.Type.User);
            Instance.Calls.rejectIncomingEverywhere(mControlledCall, reason);
        }
    }

    @Override
    public void onAnswerClicked() {
        // When the call offers incoming video, the plain answer button answers voice-only;
        // otherwise the intent Auto is used.
        if (Instance.Calls.offersIncomingVideo(mControlledCall)) {
            mGuiCallHandler.answerCallFromGui(mControlledCall, Call.DesiredMedia.voiceOnly());
        } else {
            answerCallWithIntent(Call.AnswerIntent.Auto);
        }
    }

    @Override
    public void onAnswerVideoClicked() {
        // Answers asking for video in both directions.
        answerCallWithIntent(Call.AnswerIntent.VideoBothWays);
    }

    private void answerCallWithIntent(Call.AnswerIntent intent) {
        if (updateControlledCall()) {
            mGuiCallHandler.answerCallFromGui(mControlledCall, intent);
        }
    }

    @Override
    public void onStateChanged(RedirectType state, RedirectState randomRing) {

    }

    /**
     * Supplies the dialog manager used by getDialogManager.
     */
    public interface CallActionListener {
        CallDialogManager getDialogManager();
    }

    /**
     * Pairs the shown snackbar with the permission it was shown for, so a grant can dismiss
     * exactly that one.
     */
    private static class SnackBarHolder {
        private final String snackPermission;
        private final Snackbar snack;

        public SnackBarHolder(final String withPermission, final Snackbar snack) {
            this.snackPermission = withPermission;
            this.snack = snack;
        }

        /**
         * Returns true, after dismissing, only when the permission matches the snackbar's.
         */
        protected boolean canDismissSnackForPermission(String permission) {
            if (permission.equals(snackPermission)) {
                snack.dismiss();
                return true;
            }
            return false;
        }
    }
}
