/*
 * Binds the schedule support dialog layout: a close image, a description text and review and
 * cancel buttons under a LinearLayout root. The inflate overloads create the root and delegate to
 * bind. bind resolves the four children in order and either returns a complete binding or throws
 * naming the first missing ID.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingScheduleSupportUiDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as an ImageView, so callers get ImageView methods here, not Button methods.
   */
  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView meetingScheduleAppSupportDialogDescription;

  @NonNull
  public final Button reviewButton;

  @NonNull
  public final Button cancelButton;

  private ChimeMeetingScheduleSupportUiDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView closeButton, @NonNull TextView meetingScheduleAppSupportDialogDescription, @NonNull Button reviewButton, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.meetingScheduleAppSupportDialogDescription = meetingScheduleAppSupportDialogDescription;
    this.reviewButton = reviewButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingScheduleSupportUiDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingScheduleSupportUiDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand, so a true attachToParent requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.chime_meeting_schedule_support_ui_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingScheduleSupportUiDialogBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID here first, so the break leaves the failing ID for the message
    // below.
    int id;
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.meeting_schedule_app_support_dialog_description;
      TextView meetingScheduleAppSupportDialogDescription = ViewBindings.findChildViewById(rootView, id);
      if (meetingScheduleAppSupportDialogDescription == null) {
        break missingId;
      }

      // review_button and cancel_button are also used by the conflicts dialog, but the lookup only
      // searches this root, so it cannot pick up the other dialog's buttons.
      id = R.id.review_button;
      Button reviewButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ChimeMeetingScheduleSupportUiDialogBinding((LinearLayout) rootView, closeButton, meetingScheduleAppSupportDialogDescription, reviewButton, cancelButton);
    }
    // The message names the first view in lookup order that was missing, by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
