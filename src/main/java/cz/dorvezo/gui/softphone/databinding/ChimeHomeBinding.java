/*
 * Binds the chime_home layout: its LinearLayout root and eight views under it, including a
 * RecyclerView and the project's ChimeEditText and ChimeDualButton widgets, are gathered into a
 * holder with public final fields. inflate creates the tree and delegates to bind, and bind looks
 * up each view by id, builds the holder only when every lookup succeeds and otherwise throws
 * naming the first absent id.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeDualButton;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class ChimeHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChimeEditText meetingIdView;

  @NonNull
  public final Button chimeJoinButton;

  @NonNull
  public final ChimeDualButton dualButtonView;

  @NonNull
  public final LinearLayout upcomingMeetingsViewLayout;

  /**
   * upcomingMeetingsView is found by its own id rather than through upcomingMeetingsViewLayout, so
   * its field is filled whether or not it is nested inside that layout.
   */
  @NonNull
  public final RecyclerView upcomingMeetingsView;

  @NonNull
  public final TextView meetingActionsTitle;

  @NonNull
  public final Button createMeetingSetupButton;

  @NonNull
  public final Button scheduleMeetingButton;

  /**
   * Private; bind is the only caller and passes views already checked against null.
   */
  private ChimeHomeBinding(@NonNull LinearLayout rootView, @NonNull ChimeEditText meetingIdView, @NonNull Button chimeJoinButton, @NonNull ChimeDualButton dualButtonView, @NonNull LinearLayout upcomingMeetingsViewLayout, @NonNull RecyclerView upcomingMeetingsView, @NonNull TextView meetingActionsTitle, @NonNull Button createMeetingSetupButton, @NonNull Button scheduleMeetingButton) {
    this.rootView = rootView;
    this.meetingIdView = meetingIdView;
    this.chimeJoinButton = chimeJoinButton;
    this.dualButtonView = dualButtonView;
    this.upcomingMeetingsViewLayout = upcomingMeetingsViewLayout;
    this.upcomingMeetingsView = upcomingMeetingsView;
    this.meetingActionsTitle = meetingActionsTitle;
    this.createMeetingSetupButton = createMeetingSetupButton;
    this.scheduleMeetingButton = scheduleMeetingButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_home, parent, false);
    // addView needs a non-null parent; attaching with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeHomeBinding bind(@NonNull View rootView) {
    int id;
    // Order matters only for reporting: if both chime_join_button and schedule_meeting_button are
    // absent, id still holds chime_join_button when the block is left, so that is the one named.
    missingId: {
      id = R.id.meeting_id_view;
      ChimeEditText meetingIdView = ViewBindings.findChildViewById(rootView, id);
      if (meetingIdView == null) {
        break missingId;
      }

      id = R.id.chime_join_button;
      // The result is cast to Button at this assignment; a view of an unrelated class under
      // chime_join_button throws ClassCastException here instead of breaking out.
      Button chimeJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (chimeJoinButton == null) {
        break missingId;
      }

      id = R.id.dual_button_view;
      ChimeDualButton dualButtonView = ViewBindings.findChildViewById(rootView, id);
      if (dualButtonView == null) {
        break missingId;
      }

      id = R.id.upcoming_meetings_view_layout;
      LinearLayout upcomingMeetingsViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingsViewLayout == null) {
        break missingId;
      }

      id = R.id.upcoming_meetings_view;
      RecyclerView upcomingMeetingsView = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingsView == null) {
        break missingId;
      }

      id = R.id.meeting_actions_title;
      TextView meetingActionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (meetingActionsTitle == null) {
        break missingId;
      }

      id = R.id.create_meeting_setup_button;
      Button createMeetingSetupButton = ViewBindings.findChildViewById(rootView, id);
      if (createMeetingSetupButton == null) {
        break missingId;
      }

      id = R.id.schedule_meeting_button;
      Button scheduleMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (scheduleMeetingButton == null) {
        break missingId;
      }

      // All eight views are non-null at this point; the cast requires the layout root to be a
      // LinearLayout.
      return new ChimeHomeBinding((LinearLayout) rootView, meetingIdView, chimeJoinButton, dualButtonView, upcomingMeetingsViewLayout, upcomingMeetingsView, meetingActionsTitle, createMeetingSetupButton, scheduleMeetingButton);
    }
    // getResourceName turns the stored id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
