/*
 * Binds the chime_meeting layout: a ConstraintLayout root plus eight views found under it, among
 * them a RecyclerView, the project's MeetingTopControls and MeetingBottomControls, two speaker
 * views and two plain View shadows. inflate builds the tree and forwards its root to bind, which
 * looks up each id in turn and returns the holder only if all eight are found; the first absent id
 * ends the call with a NullPointerException naming it.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeActiveSpeakerView;
import cz.dorvezo.softphone.chime.widget.ChimeFloatingSpeakerView;
import cz.dorvezo.softphone.chime.widget.MeetingBottomControls;
import cz.dorvezo.softphone.chime.widget.MeetingTopControls;

public final class ChimeMeetingBinding implements ViewBinding {
  /**
   * Private and typed ConstraintLayout; getRoot hands it out with that type, so callers need no
   * cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MeetingTopControls meetingTopControlsView;

  @NonNull
  public final RecyclerView attendeesView;

  @NonNull
  public final ChimeActiveSpeakerView activeSpeakerView;

  @NonNull
  public final ChimeFloatingSpeakerView floatingSpeakerView;

  /**
   * Typed as View, so any class under top_controls_shadow passes; bottomControlsShadow is declared
   * the same way.
   */
  @NonNull
  public final View topControlsShadow;

  @NonNull
  public final View bottomControlsShadow;

  @NonNull
  public final MeetingBottomControls meetingBottomControlsView;

  @NonNull
  public final FrameLayout meetingInfoView;

  /**
   * Private; bind calls it once every lookup has produced a view.
   */
  private ChimeMeetingBinding(@NonNull ConstraintLayout rootView, @NonNull MeetingTopControls meetingTopControlsView, @NonNull RecyclerView attendeesView, @NonNull ChimeActiveSpeakerView activeSpeakerView, @NonNull ChimeFloatingSpeakerView floatingSpeakerView, @NonNull View topControlsShadow, @NonNull View bottomControlsShadow, @NonNull MeetingBottomControls meetingBottomControlsView, @NonNull FrameLayout meetingInfoView) {
    this.rootView = rootView;
    this.meetingTopControlsView = meetingTopControlsView;
    this.attendeesView = attendeesView;
    this.activeSpeakerView = activeSpeakerView;
    this.floatingSpeakerView = floatingSpeakerView;
    this.topControlsShadow = topControlsShadow;
    this.bottomControlsShadow = bottomControlsShadow;
    this.meetingBottomControlsView = meetingBottomControlsView;
    this.meetingInfoView = meetingInfoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the ConstraintLayout root itself, which bind
    // casts; the parent, if any, only provides layout parameters.
    View root = inflater.inflate(R.layout.chime_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingBinding bind(@NonNull View rootView) {
    int id;
    // id is rewritten before each lookup, so after a break it names the failed one; with
    // attendees_view and meeting_info_view both absent, attendees_view is reported because it is
    // checked second.
    missingId: {
      id = R.id.meeting_top_controls_view;
      MeetingTopControls meetingTopControlsView = ViewBindings.findChildViewById(rootView, id);
      if (meetingTopControlsView == null) {
        break missingId;
      }

      id = R.id.attendees_view;
      RecyclerView attendeesView = ViewBindings.findChildViewById(rootView, id);
      if (attendeesView == null) {
        break missingId;
      }

      id = R.id.active_speaker_view;
      // The lookup result is cast to ChimeActiveSpeakerView here, so a view of another class under
      // active_speaker_view throws ClassCastException instead of reaching the break.
      ChimeActiveSpeakerView activeSpeakerView = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeakerView == null) {
        break missingId;
      }

      id = R.id.floating_speaker_view;
      ChimeFloatingSpeakerView floatingSpeakerView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerView == null) {
        break missingId;
      }

      id = R.id.top_controls_shadow;
      View topControlsShadow = ViewBindings.findChildViewById(rootView, id);
      if (topControlsShadow == null) {
        break missingId;
      }

      id = R.id.bottom_controls_shadow;
      View bottomControlsShadow = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsShadow == null) {
        break missingId;
      }

      id = R.id.meeting_bottom_controls_view;
      MeetingBottomControls meetingBottomControlsView = ViewBindings.findChildViewById(rootView, id);
      if (meetingBottomControlsView == null) {
        break missingId;
      }

      id = R.id.meeting_info_view;
      FrameLayout meetingInfoView = ViewBindings.findChildViewById(rootView, id);
      if (meetingInfoView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails at this cast even when all eight children were
      // found.
      return new ChimeMeetingBinding((ConstraintLayout) rootView, meetingTopControlsView, attendeesView, activeSpeakerView, floatingSpeakerView, topControlsShadow, bottomControlsShadow, meetingBottomControlsView, meetingInfoView);
    }
    // Resolves the stored id to its package:id/entry name, e.g. ending in id/meeting_info_view,
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
