/*
 * Binds the fragment_meeting_confirm layout: two text views, two ChimeEditText inputs, and next
 * and cancel buttons beneath a LinearLayout root. inflate creates the tree and passes its root to
 * bind, which resolves the six ids in order and builds one immutable holder. If an id is absent,
 * bind stops there and throws a NullPointerException with that id's resource name.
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
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class FragmentMeetingConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView meetingScheduleTitle;

  @NonNull
  public final TextView meetingRoomName;

  @NonNull
  public final ChimeEditText eventTitleEdit;

  @NonNull
  public final ChimeEditText eventDescriptionEdit;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button cancelButton;

  /**
   * Stores the root and six views unchanged; bind is its only caller, so none of them can be null.
   */
  private FragmentMeetingConfirmBinding(@NonNull LinearLayout rootView, @NonNull TextView meetingScheduleTitle, @NonNull TextView meetingRoomName, @NonNull ChimeEditText eventTitleEdit, @NonNull ChimeEditText eventDescriptionEdit, @NonNull Button nextButton, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.meetingScheduleTitle = meetingScheduleTitle;
    this.meetingRoomName = meetingRoomName;
    this.eventTitleEdit = eventTitleEdit;
    this.eventDescriptionEdit = eventDescriptionEdit;
    this.nextButton = nextButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeetingConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from the inflater, and the caller must
    // attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeetingConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_meeting_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeetingConfirmBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.meeting_schedule_title;
      TextView meetingScheduleTitle = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleTitle == null) {
        break missingId;
      }

      id = R.id.meeting_room_name;
      TextView meetingRoomName = ViewBindings.findChildViewById(rootView, id);
      if (meetingRoomName == null) {
        break missingId;
      }

      id = R.id.event_title_edit;
      // The lookup matches by id only, so the ChimeEditText type is enforced solely by the cast on
      // assignment.
      ChimeEditText eventTitleEdit = ViewBindings.findChildViewById(rootView, id);
      if (eventTitleEdit == null) {
        break missingId;
      }

      id = R.id.event_description_edit;
      ChimeEditText eventDescriptionEdit = ViewBindings.findChildViewById(rootView, id);
      if (eventDescriptionEdit == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // cancel_button is checked last; if it alone is absent, the five views found before it are
      // dropped and the error names cancel_button.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new FragmentMeetingConfirmBinding((LinearLayout) rootView, meetingScheduleTitle, meetingRoomName, eventTitleEdit, eventDescriptionEdit, nextButton, cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the prefix with the package-qualified resource name, for example ending in
    // id/next_button when the next button is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
