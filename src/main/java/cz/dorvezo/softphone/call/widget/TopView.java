/*
 * Builds the top area of the call screen from an inflated layout and mostly forwards calls to its
 * child views: the user photo, the call info panel, the call actions row and the control layout.
 * Its own height is either compact or large. Compact fits one row of actions plus the info panel.
 * Large is derived from the screen height. adjustViewHeight either jumps straight to one of these
 * heights or animates from large to compact. The shared mAnimationListener and mListenerType chain
 * that animation into a fade-in of the call actions row.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Units;

public class TopView extends FrameLayout {

  public static final int MENU_NO_VIDEO = 0;
  public static final int MENU_FRONT_CAMERA = 1;
  public static final int MENU_REAR_CAMERA = 2;
  public static final int MENU_STOP_VIDEO = 3;

  public static final int CALL_ACTION_ALPHA = 204;

  private final CallActionsView mCallActionsView;
  private final CallInfoView mCallInfoView;
  private final ImageView mUserPhotoView;
  /**
   * Compact height: two action margins plus one action row plus the call info panel, all in pixels
   * from dimension resources.
   */
  private final int mViewHeight;
  /**
   * Large height, used for an incoming call where the info panel fills the whole top view.
   */
  private final int mViewHeightLarge;
  private final int mCallInfoHeight;
  private final LinearLayout mTopControlLayout;
  private final Resources mRes;

  /**
   * Tells mAnimationListener which animation is starting. It starts as CallInfo and is switched to
   * CallActions by animateCallActionsView(true), which makes later starts only show the actions
   * row.
   */
  AnimationListenerType mListenerType = AnimationListenerType.CallInfo;

  public TopView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.top_view, this);

    mUserPhotoView = (ImageView)findViewById(R.id.user_photo);
    mCallActionsView = (CallActionsView)findViewById(R.id.call_actions);
    mCallInfoView = (CallInfoView)findViewById(R.id.callInfo);
    mTopControlLayout = (LinearLayout)findViewById(R.id.topControlLayout);
    // The actions row takes no space until an outgoing layout or a transition shows it.
    mCallActionsView.setVisibility(View.GONE);
    mRes = getResources();
    // For example, a margin of 16, an action item of 64 and an info height of 120 give 16*2 + 64 +
    // 120 = 216 px.
    mViewHeight = mRes.getDimensionPixelOffset(R.dimen.call_action_margin) * 2 + mRes.getDimensionPixelOffset(R.dimen.call_action_item_height) + mRes.getDimensionPixelSize(R.dimen.call_info_height);
    mCallInfoHeight = mRes.getDimensionPixelSize(R.dimen.call_info_height);

    final int statusBarHeight = Utils.getStatusBarHeight(getResources());
    // Screen height minus Units.dp(290) minus the status bar. For example, 1920 - 870 - 72 = 978
    // px.
    mViewHeightLarge = AndroidUtil.getAndroidMetrics().getMetricsHeightPixels() - Units.dp(290.0f) - statusBarHeight;
  }

  public void adjustViewHeight(TransitionType transitionType) {
    switch (transitionType) {
      // Compact layout with actions visible. requestLayout is needed because the LayoutParams
      // heights are changed in place.
      case OutgoingNoTransition:
        mCallActionsView.setVisibility(View.VISIBLE);
        getLayoutParams().height = mViewHeight;
        mCallInfoView.getLayoutParams().height = mCallInfoHeight;
        requestLayout();
        break;

      // Large layout: the info panel gets the full large height and the actions row is removed
      // from layout.
      case IncomingNoTransition:
        getLayoutParams().height = mViewHeightLarge;
        mCallInfoView.getLayoutParams().height = mViewHeightLarge;
        requestLayout();
        mCallActionsView.setVisibility(View.GONE);
        break;

      // Runs two 500 ms resizes in parallel, of the top view and of the info panel, both from the
      // large height. Only the outer one carries the listener, so the actions fade-in is triggered
      // once.
      case PerformTransition:
        ResizeViewAnimation position = new ResizeViewAnimation(this, mViewHeightLarge, mViewHeight);
        position.setAnimationListener(mAnimationListener);
        startAnimation(position);

        ResizeViewAnimation resizeInfo = new ResizeViewAnimation(mCallInfoView, mViewHeightLarge, mCallInfoHeight);
        mCallInfoView.startAnimation(resizeInfo);

        break;
    }
  }

  public enum AnimationListenerType {
    CallActions,
    CallInfo,
    PhotoView
  }

  /**
   * On the first start (type CallInfo), the listener starts the actions fade-in. That fade-in
   * reuses this listener with type CallActions, so its own start just makes the row visible.
   */
  Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {
      if ( mListenerType == AnimationListenerType.CallInfo) {
        animateCallActionsView(true);
      } else if (mListenerType == AnimationListenerType.CallActions) {
        mCallActionsView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
  };
  public enum TransitionType {
    OutgoingNoTransition, IncomingNoTransition, PerformTransition
  }
  /**
   * true makes the three children INVISIBLE, which keeps their space. false makes them VISIBLE.
   */
  public void setViewVisibility(boolean show) {
    mCallActionsView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    mCallInfoView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    mTopControlLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE );
  }

  public void changeMuteState(boolean state) {
    mCallActionsView.changeMuteState(state);
  }

  public void setCallAudioRouteIcon(final AudioRoute audioRoute) {
    mCallActionsView.setAudioRouteIcon(audioRoute);
  }

  public void updateCallActions(CallFunctions callFunctions) {
    mCallActionsView.updateControls(callFunctions);
  }

  public void startCallElapsedTime(long timestamp) {
    mCallInfoView.startEventElapsedTime(timestamp);
  }

  public void stopCallElapsedTime() {
    mCallInfoView.stopEventElapsedTime();
  }

  public void updateCallInfo(CallInfo callInfo) {
    // The background colour is applied before the panel content is updated.
    setTopViewBackgroundColor(callInfo.getBackgroundColor());
    mCallInfoView.updateCallInfo(callInfo);
  }

  public void setUserImageBitmap(Bitmap bitmap) {
    mUserPhotoView.setImageBitmap(bitmap);
  }

  public void setUserImageDrawable(Drawable drawable) {
    mUserPhotoView.setImageDrawable(drawable);
  }

  public void setTopViewBackgroundColor(int color) {
    mTopControlLayout.setBackgroundColor(color);
    DrawableUtil.setButtonAlpha(mTopControlLayout, CALL_ACTION_ALPHA);
  }

  public void setVideoActionDrawable(Drawable drawable) {
    mCallActionsView.setVideoActionDrawable(drawable);
  }

  public void updateFullScreenVideoButtonVisibility(boolean isVideoSessionVisibile) {
    mCallActionsView.updateFullScreenVideoButtonVisibility(isVideoSessionVisibile);
  }

  public void setCallActionsListener(CallActionsView.CallActionsListener callActionsListener) {
    mCallActionsView.setCallActionsListener(callActionsListener);
  }

  /**
   * With true, it sets mListenerType before starting a 500 ms fade from 0 to 1. The fade's start
   * callback then takes the CallActions branch and makes the row visible. With false, it shows the
   * row at once.
   */
  public void animateCallActionsView(boolean animate) {
    if (animate) {
      mListenerType = AnimationListenerType.CallActions;
      AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
      fadeIn.setDuration(500);
      fadeIn.setAnimationListener(mAnimationListener);
      mCallActionsView.startAnimation(fadeIn);
    } else {
      mCallActionsView.setVisibility(View.VISIBLE);
    }
  }

  public CallInfoView getCallInfoView() {
    return mCallInfoView;
  }

  /**
   * Returns the requested LayoutParams height, not the measured one. During a resize this is the
   * current animation frame's value.
   */
  public int getViewHeight() {
    return getLayoutParams().height;
  }

  public void changeHoldState(String remoteCallInfo) {
    mCallInfoView.changeHoldState(remoteCallInfo);
  }

  public void setOnCallInfoClickListener(View.OnClickListener callInfoListener) {
    mCallInfoView.setOnCallInfoClickListener(callInfoListener);
  }

  /**
   * Animates a view's LayoutParams height linearly over 500 ms. The constructor takes the start
   * height before the end height.
   */
  public static class ResizeViewAnimation extends Animation {

    View mView;
    int mToHeight;
    int mFromHeight;

    public ResizeViewAnimation(View view, int fromHeight, int toHeight) {
      // it's 500ms
      setDuration(500);
      mView = view;
      mToHeight = toHeight;
      mFromHeight = fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Linear interpolation: from 978 to 216 at time 0.5 gives 978 + (216 - 978) * 0.5 = 597. A
      // layout request is needed each frame for the new height to take effect.
      mView.getLayoutParams().height = (int)(mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
      mView.requestLayout();
    }
  }
}
