/*
 * Binds the schedule conflicts dialog layout: an overlap section and a close section, each made of
 * a LinearLayout with a content text, plus confirm, review and cancel buttons. Each inflate
 * overload produces the dialog root and passes it to bind. bind finds the seven children by ID in
 * a fixed order and builds the binding through the private constructor only if none is missing.
 * Otherwise it throws a NullPointerException naming the first ID it could not find.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingScheduleConflictsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The section layout and its content text are separate fields, so the whole overlap section and
   * its text can be handled independently; the close section below follows the same pattern.
   */
  @NonNull
  public final LinearLayout meetingScheduleConflictsOverlapLayout;

  @NonNull
  public final TextView meetingScheduleConflictsOverlapContent;

  @NonNull
  public final LinearLayout meetingScheduleConflictsCloseLayout;

  @NonNull
  public final TextView meetingScheduleConflictsCloseContent;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final Button reviewButton;

  @NonNull
  public final Button cancelButton;

  private ChimeMeetingScheduleConflictsDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout meetingScheduleConflictsOverlapLayout, @NonNull TextView meetingScheduleConflictsOverlapContent, @NonNull LinearLayout meetingScheduleConflictsCloseLayout, @NonNull TextView meetingScheduleConflictsCloseContent, @NonNull Button confirmButton, @NonNull Button reviewButton, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.meetingScheduleConflictsOverlapLayout = meetingScheduleConflictsOverlapLayout;
    this.meetingScheduleConflictsOverlapContent = meetingScheduleConflictsOverlapContent;
    this.meetingScheduleConflictsCloseLayout = meetingScheduleConflictsCloseLayout;
    this.meetingScheduleConflictsCloseContent = meetingScheduleConflictsCloseContent;
    this.confirmButton = confirmButton;
    this.reviewButton = reviewButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingScheduleConflictsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingScheduleConflictsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then adds the root manually, so bind receives the dialog root
    // itself; attachToParent true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.chime_meeting_schedule_conflicts_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingScheduleConflictsDialogBinding bind(@NonNull View rootView) {
    // Set before every lookup; when a break leaves the block, it holds the missing view's ID.
    int id;
    missingId: {
      id = R.id.meeting_schedule_conflicts_overlap_layout;
      LinearLayout meetingScheduleConflictsOverlapLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsOverlapLayout == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_conflicts_overlap_content;
      TextView meetingScheduleConflictsOverlapContent = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsOverlapContent == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_conflicts_close_layout;
      LinearLayout meetingScheduleConflictsCloseLayout = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsCloseLayout == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_conflicts_close_content;
      TextView meetingScheduleConflictsCloseContent = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleConflictsCloseContent == null) {
        break missingId;
      }

      // The buttons are checked after both sections, so a dialog missing both the overlap content
      // and the confirm button reports meeting_schedule_conflicts_overlap_content.
      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.review_button;
      Button reviewButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewButton == null) {
        break missingId;
      }

      // This ID also appears in other layouts, but the search is limited to this dialog's root, so
      // it can only match this dialog's button.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The cast requires the dialog's root element to be a LinearLayout.
      return new ChimeMeetingScheduleConflictsDialogBinding((LinearLayout) rootView, meetingScheduleConflictsOverlapLayout, meetingScheduleConflictsOverlapContent, meetingScheduleConflictsCloseLayout, meetingScheduleConflictsCloseContent, confirmButton, reviewButton, cancelButton);
    }
    // The resource name of the missing ID is joined onto the fixed text to form the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
