/*
 * Binds the controls of the full_screen_controls layout after inflating its contents straight into
 * a parent the caller supplies. The binding's root is therefore that parent, not a view of the
 * layout. There is no parentless inflate overload and no attach flag: inflate always adds the
 * layout to parent and then binds parent. bind finds the eleven controls by id and throws on the
 * first one missing, so a returned binding has every field set.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.FloatActionButton;

public final class FullScreenControlsBinding implements ViewBinding {
  /**
   * Typed as a plain View because it is whatever view was passed to bind, which for inflate is the
   * parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final FloatActionButton answerBtn;

  @NonNull
  public final FrameLayout answerBtnLayout;

  @NonNull
  public final FloatActionButton answerVideoBtn;

  @NonNull
  public final FrameLayout answerVideoBtnLayout;

  @NonNull
  public final FloatActionButton cameraBtn;

  @NonNull
  public final RelativeLayout establishedCallControls;

  @NonNull
  public final FloatActionButton hangupBtn;

  @NonNull
  public final LinearLayout incomingCallControls;

  @NonNull
  public final FloatActionButton muteBtn;

  @NonNull
  public final FloatActionButton rejectBtn;

  @NonNull
  public final FrameLayout rejectBtnLayout;

  /**
   * Private; only bind calls it, with views it has already checked for null.
   */
  private FullScreenControlsBinding(@NonNull View rootView, @NonNull FloatActionButton answerBtn,
      @NonNull FrameLayout answerBtnLayout, @NonNull FloatActionButton answerVideoBtn,
      @NonNull FrameLayout answerVideoBtnLayout, @NonNull FloatActionButton cameraBtn,
      @NonNull RelativeLayout establishedCallControls, @NonNull FloatActionButton hangupBtn,
      @NonNull LinearLayout incomingCallControls, @NonNull FloatActionButton muteBtn,
      @NonNull FloatActionButton rejectBtn, @NonNull FrameLayout rejectBtnLayout) {
    this.rootView = rootView;
    this.answerBtn = answerBtn;
    this.answerBtnLayout = answerBtnLayout;
    this.answerVideoBtn = answerVideoBtn;
    this.answerVideoBtnLayout = answerVideoBtnLayout;
    this.cameraBtn = cameraBtn;
    this.establishedCallControls = establishedCallControls;
    this.hangupBtn = hangupBtn;
    this.incomingCallControls = incomingCallControls;
    this.muteBtn = muteBtn;
    this.rejectBtn = rejectBtn;
    this.rejectBtnLayout = rejectBtnLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenControlsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This explicit check is needed because parent is required: the layout is inflated into it and
    // it becomes the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent, so the layout's views
    // become children of parent directly.
    inflater.inflate(R.layout.full_screen_controls, parent);
    // Binds parent itself, so the lookups search all of parent's children, including any it held
    // before this inflation.
    return bind(parent);
  }

  @NonNull
  public static FullScreenControlsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup so that, after a break, it holds the id of the first control
    // not found, in the order listed here.
    missingId: {
      id = R.id.answer_btn;
      FloatActionButton answerBtn = ViewBindings.findChildViewById(rootView, id);
      if (answerBtn == null) {
        break missingId;
      }

      id = R.id.answer_btn_layout;
      FrameLayout answerBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (answerBtnLayout == null) {
        break missingId;
      }

      id = R.id.answer_video_btn;
      FloatActionButton answerVideoBtn = ViewBindings.findChildViewById(rootView, id);
      if (answerVideoBtn == null) {
        break missingId;
      }

      id = R.id.answer_video_btn_layout;
      FrameLayout answerVideoBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (answerVideoBtnLayout == null) {
        break missingId;
      }

      id = R.id.camera_btn;
      FloatActionButton cameraBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraBtn == null) {
        break missingId;
      }

      id = R.id.established_call_controls;
      RelativeLayout establishedCallControls = ViewBindings.findChildViewById(rootView, id);
      if (establishedCallControls == null) {
        break missingId;
      }

      id = R.id.hangup_btn;
      FloatActionButton hangupBtn = ViewBindings.findChildViewById(rootView, id);
      if (hangupBtn == null) {
        break missingId;
      }

      id = R.id.incoming_call_controls;
      LinearLayout incomingCallControls = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallControls == null) {
        break missingId;
      }

      id = R.id.mute_btn;
      FloatActionButton muteBtn = ViewBindings.findChildViewById(rootView, id);
      if (muteBtn == null) {
        break missingId;
      }

      id = R.id.reject_btn;
      FloatActionButton rejectBtn = ViewBindings.findChildViewById(rootView, id);
      if (rejectBtn == null) {
        break missingId;
      }

      id = R.id.reject_btn_layout;
      FrameLayout rejectBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (rejectBtnLayout == null) {
        break missingId;
      }

      // No cast is needed because the root is kept as a plain View. This point is reached only
      // when all eleven controls were found.
      return new FullScreenControlsBinding(rootView, answerBtn, answerBtnLayout, answerVideoBtn,
          answerVideoBtnLayout, cameraBtn, establishedCallControls, hangupBtn, incomingCallControls,
          muteBtn, rejectBtn, rejectBtnLayout);
    }
    // Converts the id into its resource name so the exception message identifies the missing
    // control.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
