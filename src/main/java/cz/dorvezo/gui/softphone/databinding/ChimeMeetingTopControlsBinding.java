/*
 * Wraps the top-controls layout and exposes typed references to its chat, grid, group and
 * speaker-view buttons and their containers. The two inflate methods create the view tree and hand
 * it to bind. bind looks up each of the nine child views by id, in a fixed order. If all are found
 * it builds the holder. If any is missing it throws an exception naming the first missing id, so a
 * caller never gets a holder with a null field.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingTopControlsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the passed root to that class; getRoot hands back
   * this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton chatButton;

  @NonNull
  public final RelativeLayout chatLayout;

  @NonNull
  public final TextView chatNotificationBadge;

  @NonNull
  public final MaterialButton gridButton;

  @NonNull
  public final MaterialButton groupButton;

  @NonNull
  public final FrameLayout meetingGridLayout;

  @NonNull
  public final FrameLayout meetingGroupLayout;

  @NonNull
  public final MaterialButton speakerViewButton;

  @NonNull
  public final FrameLayout speakerViewLayout;

  /**
   * Private, so the only way to get an instance is through bind, and bind reaches this call only
   * after all nine lookups returned non-null views.
   */
  private ChimeMeetingTopControlsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton chatButton, @NonNull RelativeLayout chatLayout,
      @NonNull TextView chatNotificationBadge, @NonNull MaterialButton gridButton,
      @NonNull MaterialButton groupButton, @NonNull FrameLayout meetingGridLayout,
      @NonNull FrameLayout meetingGroupLayout, @NonNull MaterialButton speakerViewButton,
      @NonNull FrameLayout speakerViewLayout) {
    this.rootView = rootView;
    this.chatButton = chatButton;
    this.chatLayout = chatLayout;
    this.chatNotificationBadge = chatNotificationBadge;
    this.gridButton = gridButton;
    this.groupButton = groupButton;
    this.meetingGridLayout = meetingGridLayout;
    this.meetingGroupLayout = meetingGroupLayout;
    this.speakerViewButton = speakerViewButton;
    this.speakerViewLayout = speakerViewLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingTopControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the layout's root detached, and its own layout_ attributes
    // have no parent to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingTopControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false here even when attachToParent is true, so the parent only supplies
    // layout params during inflation; the actual attach happens in the addView below. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.chime_meeting_top_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingTopControlsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Lookups run top to bottom and stop at the first null. For example, if chat_button is found
    // but chat_layout is not, id still holds R.id.chat_layout when the break jumps past the
    // return.
    missingId: {
      id = R.id.chat_button;
      MaterialButton chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      id = R.id.chat_layout;
      RelativeLayout chatLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatLayout == null) {
        break missingId;
      }

      id = R.id.chat_notification_badge;
      TextView chatNotificationBadge = ViewBindings.findChildViewById(rootView, id);
      if (chatNotificationBadge == null) {
        break missingId;
      }

      id = R.id.grid_button;
      MaterialButton gridButton = ViewBindings.findChildViewById(rootView, id);
      if (gridButton == null) {
        break missingId;
      }

      id = R.id.group_button;
      MaterialButton groupButton = ViewBindings.findChildViewById(rootView, id);
      if (groupButton == null) {
        break missingId;
      }

      id = R.id.meeting_grid_layout;
      FrameLayout meetingGridLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingGridLayout == null) {
        break missingId;
      }

      id = R.id.meeting_group_layout;
      FrameLayout meetingGroupLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingGroupLayout == null) {
        break missingId;
      }

      id = R.id.speaker_view_button;
      MaterialButton speakerViewButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerViewButton == null) {
        break missingId;
      }

      id = R.id.speaker_view_layout;
      FrameLayout speakerViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (speakerViewLayout == null) {
        break missingId;
      }

      // The root must really be a LinearLayout; any other root type fails this cast with a
      // ClassCastException, even after every child was found.
      return new ChimeMeetingTopControlsBinding((LinearLayout) rootView, chatButton, chatLayout,
          chatNotificationBadge, gridButton, groupButton, meetingGridLayout, meetingGroupLayout,
          speakerViewButton, speakerViewLayout);
    }
    // getResourceName returns the full package:type/entry form, so the case above produces a
    // message ending in "id/chat_layout".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
