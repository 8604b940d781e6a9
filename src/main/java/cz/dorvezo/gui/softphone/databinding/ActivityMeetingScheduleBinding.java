/*
 * Binds the activity_meeting_schedule layout: a LinearLayout root with a FrameLayout container, a
 * second LinearLayout and two buttons, one for review and one for confirming. bind finds the four
 * views by id and keeps them in final fields. It throws when one is absent, so a binding never
 * holds a partial set. inflate creates the layout and passes its root to bind.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ActivityMeetingScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout meetingScheduleContainer;

  @NonNull
  public final LinearLayout chimeScheduleMeetingCompleteLayout;

  @NonNull
  public final Button reviewButton;

  @NonNull
  public final Button confirmButton;

  private ActivityMeetingScheduleBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout meetingScheduleContainer, @NonNull LinearLayout chimeScheduleMeetingCompleteLayout, @NonNull Button reviewButton, @NonNull Button confirmButton) {
    this.rootView = rootView;
    this.meetingScheduleContainer = meetingScheduleContainer;
    this.chimeScheduleMeetingCompleteLayout = chimeScheduleMeetingCompleteLayout;
    this.reviewButton = reviewButton;
    this.confirmButton = confirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching it, so the call returns the new root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_meeting_schedule, parent, false);
    // Attaching by hand needs a non-null parent; a null one with true throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingScheduleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first records its id, so breaking out leaves the id of the view that was not
    // found; e.g. a missing review_button stops before confirm_button is searched.
    missingId: {
      id = R.id.meeting_schedule_container;
      FrameLayout meetingScheduleContainer = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleContainer == null) {
        break missingId;
      }

      id = R.id.chime_schedule_meeting_complete_layout;
      LinearLayout chimeScheduleMeetingCompleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (chimeScheduleMeetingCompleteLayout == null) {
        break missingId;
      }

      id = R.id.review_button;
      Button reviewButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // Runs only when all four views were found; the cast requires the root to be a LinearLayout.
      return new ActivityMeetingScheduleBinding((LinearLayout) rootView, meetingScheduleContainer, chimeScheduleMeetingCompleteLayout, reviewButton, confirmButton);
    }
    // The resource name makes the message readable instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
