/*
 * Ties the fragment_meeting_schedule layout to typed fields, so callers can reach its title, the
 * three ChimeEditText inputs, the duration list, the end-time text and the two buttons without
 * repeated lookups. Callers either let inflate create the layout and bind it in one step, or pass
 * an existing root to bind. bind looks up all nine children once and creates an instance only when
 * every one was found, so every public field is non-null for the object's whole life.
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
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class FragmentMeetingScheduleBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so the interface method can return the narrower
   * LinearLayout type; bind casts its argument to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView meetingScheduleTitle;

  @NonNull
  public final ChimeEditText meetingRoomSelectView;

  @NonNull
  public final ChimeEditText eventStartDateView;

  @NonNull
  public final LinearLayout eventDurationLayout;

  /**
   * This class sets no adapter or layout manager on the list, so the caller must supply both
   * before any items appear.
   */
  @NonNull
  public final RecyclerView eventSetupDurations;

  @NonNull
  public final ChimeEditText eventDurationSetupEdit;

  @NonNull
  public final TextView eventDurationEndTimeValue;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button cancelButton;

  /**
   * Private, so instances come only from bind, which has already checked that none of these
   * arguments is null.
   */
  private FragmentMeetingScheduleBinding(@NonNull LinearLayout rootView, @NonNull TextView meetingScheduleTitle, @NonNull ChimeEditText meetingRoomSelectView, @NonNull ChimeEditText eventStartDateView, @NonNull LinearLayout eventDurationLayout, @NonNull RecyclerView eventSetupDurations, @NonNull ChimeEditText eventDurationSetupEdit, @NonNull TextView eventDurationEndTimeValue, @NonNull Button nextButton, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.meetingScheduleTitle = meetingScheduleTitle;
    this.meetingRoomSelectView = meetingRoomSelectView;
    this.eventStartDateView = eventStartDateView;
    this.eventDurationLayout = eventDurationLayout;
    this.eventSetupDurations = eventSetupDurations;
    this.eventDurationSetupEdit = eventDurationSetupEdit;
    this.eventDurationEndTimeValue = eventDurationEndTimeValue;
    this.nextButton = nextButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflated root gets no layout params from a parent and is left
   * unattached.
   */
  @NonNull
  public static FragmentMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the parent
    // without attaching the view. Adding the view separately below keeps root as the layout's own
    // top view, which bind needs, rather than the parent that inflating with attachToRoot true
    // would return.
    View root = inflater.inflate(R.layout.fragment_meeting_schedule, parent, false);
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeetingScheduleBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after any break it still holds the id whose
    // lookup failed, which the error below reports.
    int id;
    // The lookups run in field order and break out of this block at the first null. For example,
    // if the title and room views exist but event_start_date_view does not, id is left at
    // R.id.event_start_date_view and the remaining six ids are never searched.
    missingId: {
      id = R.id.meeting_schedule_title;
      TextView meetingScheduleTitle = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleTitle == null) {
        break missingId;
      }

      id = R.id.meeting_room_select_view;
      ChimeEditText meetingRoomSelectView = ViewBindings.findChildViewById(rootView, id);
      if (meetingRoomSelectView == null) {
        break missingId;
      }

      id = R.id.event_start_date_view;
      ChimeEditText eventStartDateView = ViewBindings.findChildViewById(rootView, id);
      if (eventStartDateView == null) {
        break missingId;
      }

      id = R.id.event_duration_layout;
      LinearLayout eventDurationLayout = ViewBindings.findChildViewById(rootView, id);
      if (eventDurationLayout == null) {
        break missingId;
      }

      id = R.id.event_setup_durations;
      RecyclerView eventSetupDurations = ViewBindings.findChildViewById(rootView, id);
      if (eventSetupDurations == null) {
        break missingId;
      }

      id = R.id.event_duration_setup_edit;
      ChimeEditText eventDurationSetupEdit = ViewBindings.findChildViewById(rootView, id);
      if (eventDurationSetupEdit == null) {
        break missingId;
      }

      id = R.id.event_duration_end_time_value;
      TextView eventDurationEndTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (eventDurationEndTimeValue == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast requires the root to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new FragmentMeetingScheduleBinding((LinearLayout) rootView, meetingScheduleTitle, meetingRoomSelectView, eventStartDateView, eventDurationLayout, eventSetupDurations, eventDurationSetupEdit, eventDurationEndTimeValue, nextButton, cancelButton);
    }
    // getResourceName turns the numeric id into its readable package:type/entry name, so the
    // failure names the missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here, at bind time, rather than later through a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
