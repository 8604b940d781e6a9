/*
 * Drives the video call screen. It pushes call state, caller details and the elapsed-time timer
 * into the top bar and full-screen controls, toggles the incoming and outgoing video views, and
 * relays top bar back presses to each listener. The outgoing video view can be dragged.
 * handleOnTouch turns raw screen coordinates into start and top margins inside the
 * CoordinatorLayout parent, using offsets captured on ACTION_DOWN and kept in fields between
 * events.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.FullScreenBottomControls;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.TopBar;
import cz.dorvezo.util.Units;

public class VideoCallFragmentViewMvxImp extends BaseCallViewMvxImpl<VideoCallFragmentViewMvx.Listener> implements VideoCallFragmentViewMvx {

    private static final Log LOG = new Log(VideoCallFragmentViewMvx.class);

    private final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
    private final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
    private final int STATUSBAR_HEIGHT = Utils.getStatusBarHeight(AndroidUtil.getResources());
    /**
     * This is the screen height minus the status bar and a 10 dp gap. The first drag uses it as
     * the view's assumed resting top edge.
     */
    private final int AVAILABLE_SCREEN_HEIGHT = SCREEN_HEIGHT - STATUSBAR_HEIGHT - Units.dp(10.f);

    private int mXDelta;
    private int mYDelta;
    private int mInitialTouchX;
    private int mInitialTouchY;
    /**
     * This is true until the first ACTION_DOWN. Until then, the view's top margin may not describe
     * where it really sits, so its position is derived from the available screen height instead.
     */
    private boolean mIsFirstMove = true;

    private final IncomingVideoCallView mIncomingVideoCallView;
    private final OutgoingVideoCallView mOutgoingVideoCallView;
    private final FullScreenBottomControls mFullScreenBottomControls;
    private final TopBar mTopBar;
    private final CoordinatorLayout mCoordinatorLayout;

    public VideoCallFragmentViewMvxImp(LayoutInflater inflater, ViewGroup container) {
        super(inflater, container, R.layout.video_call_view);

        mIncomingVideoCallView = findViewById(R.id.incoming_video_view);
        mOutgoingVideoCallView = findViewById(R.id.outgoing_video_view);
        mFullScreenBottomControls = findViewById(R.id.full_screen_controls);
        mTopBar = findViewById(R.id.topBar);

        mTopBar.setOnBackClickListener(this::onBackClicked);
        mFullScreenBottomControls.setOnClickListener(this);

        // The outgoing view's parent must be a CoordinatorLayout. handleOnTouch also casts the
        // view's layout params to CoordinatorLayout.LayoutParams.
        mCoordinatorLayout = (CoordinatorLayout) mOutgoingVideoCallView.getParent();
        mOutgoingVideoCallView.setOnTouchListener(this::handleOnTouch);
        mOutgoingVideoCallView.initScalerParams();
    }

    @Override
    public IncomingVideoCallView getIncomingVideoCallView() {
        return mIncomingVideoCallView;
    }

    @Override
    public OutgoingVideoCallView getOutgoingVideoCallView() {
        return mOutgoingVideoCallView;
    }

    @Override
    public void setNumber(String number) {
        mTopBar.setNumber(number);
    }

    @Override
    public void setTitle(String title) {
        mTopBar.setTitle(title);
    }

    @Override
    public void startCallElapsedTime(long elapsedTime) {
        mTopBar.startCallElapsedTime(elapsedTime);
    }

    @Override
    public void stopCallElapsedTime() {
        mTopBar.stopCallElapsedTime();
    }

    @Override
    public void updateView(CallEvent callEvent, boolean isDeclined) {
        if (!isDeclined) {
            Timestamp timeEstablishedTimestamp = callEvent.getTimeEstablished();
            if (timeEstablishedTimestamp != null) {
                // This converts the wall-clock time of establishment to the elapsedRealtime clock.
                // For example, with elapsedRealtime 500000, currentTimeMillis 1000000 and
                // establishment at 940000, the result is 440000, which is 60 s before now on that
                // clock.
                startCallElapsedTime(SystemClock.elapsedRealtime() - System.currentTimeMillis()
                        + timeEstablishedTimestamp.toMilliseconds());
            }
        } else {
            stopCallElapsedTime();
        }

        // Controls are enabled for a live call and disabled for a declined one.
        mFullScreenBottomControls.updateCallControls(!isDeclined);

        String notLocalized = CallUtil.getUserName(callEvent.getRemoteUser());
        // The transport URI and state label are passed only for a declined call. For a live call,
        // only the user name is shown and the other two values are null.
        String number = isDeclined ? callEvent.getRemoteUser().getTransportUri() : null;
        String state = isDeclined ? CallUtil.getStateLabel(callEvent) : null;
        mTopBar.updateControlViews(notLocalized, number, state, isDeclined);
        setCall(callEvent);
    }

    @Override
    public void updateIncomingVideoViewVisibility(int visibility) {
        if (mIncomingVideoCallView != null) {
            mIncomingVideoCallView.setVisibility(visibility);
        }
    }

    @Override
    public void updateIncomingVideoView(CallEvent event) {
        setCall(event);
        // A null event hides the incoming video view, and any event shows it.
        updateIncomingVideoViewVisibility(event != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateOutgoingVideoViewVisibility(int visibility) {
        if (mOutgoingVideoCallView != null) {
            mOutgoingVideoCallView.setVisibility(visibility);
        }
    }

    @Override
    public void setCameraDrawable(Drawable drawable) {
        mFullScreenBottomControls.setCameraDrawable(drawable);
    }

    @Override
    public void setMuteDrawable(@DrawableRes int resId) {
        Drawable drawable = AndroidUtil.getDrawable(resId);
        mFullScreenBottomControls.setMuteDrawable(drawable);
    }

    @Override
    public void changeMuteState(boolean isMuted) {
        // The mute icon is chosen from the flag and resolved into a drawable by setMuteDrawable.
        setMuteDrawable(isMuted ? R.drawable.ic_mic_off_48dp : R.drawable.ic_mic_48dp);
    }

    private void onBackClicked() {
        for (Listener listener : getListeners()) {
            listener.onBackClicked();
        }
    }

    public void setCall(CallEvent event) {
    }

    private int getCoordinateValue(int touchCoordinate, int delta) {
        // This clamps at 0, so the view cannot be dragged past the left or top edge.
        return Math.max(touchCoordinate - delta, 0);
    }

    private boolean handleOnTouch(View view, MotionEvent motionEvent) {
        // These are updated on every event, not only on ACTION_DOWN, so during a move they hold
        // the current finger position.
        mInitialTouchX = (int) motionEvent.getRawX();
        mInitialTouchY = (int) motionEvent.getRawY();

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The offset between the finger and the view's start margin is kept so the view
                // does not jump to the touch point. For example, a touch at x=400 on a view with
                // margin 300 gives delta 100.
                mXDelta = mInitialTouchX - layoutParams.getMarginStart();
                mYDelta = mInitialTouchY - ((mIsFirstMove) ? AVAILABLE_SCREEN_HEIGHT - view.getHeight() :
                        layoutParams.topMargin);
                mIsFirstMove = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int viewMovedToX = getCoordinateValue(mInitialTouchX, mXDelta);
                final int viewMovedToY = getCoordinateValue(mInitialTouchY, mYDelta);

                layoutParams.setMarginStart(getMargin(viewMovedToX, view.getWidth(), SCREEN_WIDTH));
                layoutParams.topMargin = getMargin(viewMovedToY, view.getHeight(), SCREEN_HEIGHT);
                // Clearing gravity makes the margins alone decide the position.
                layoutParams.gravity = Gravity.NO_GRAVITY;

                // The updated params are applied through the stored parent layout. Nothing clamps
                // the position again on release.
                mCoordinatorLayout.updateViewLayout(view, layoutParams);
                break;
            }
            case MotionEvent.ACTION_UP: {
                view.performClick();
                break;
            }
            default:
                // Other actions are not consumed. Down, move and up return true.
                return false;
        }

        return true;
    }

    private int getMargin(int x, int viewWidth, int screenWidth) {
        // This clamps the far edge to the screen. For example, x=900, a 300 px view and a 1080 px
        // screen give 780. Vertical moves pass the full screen height here, not
        // AVAILABLE_SCREEN_HEIGHT.
        if ((x + viewWidth) > screenWidth) {
            x = screenWidth - viewWidth;
        }
        return x;
    }

}
