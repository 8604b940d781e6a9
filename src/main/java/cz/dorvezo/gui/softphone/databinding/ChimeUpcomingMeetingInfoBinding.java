/*
 * Binds the chime_upcoming_meeting_info layout, whose LinearLayout root contains cancel and share
 * image views, a title and a text view, and an attendees LinearLayout alongside an attendees
 * RecyclerView. inflate builds the tree, and bind looks up the six ids in order under the root.
 * bind returns one object with all six views, or throws on the first id it cannot find.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeUpcomingMeetingInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final TextView upcomingMeetingInfoTitle;

  @NonNull
  public final TextView upcomingMeetingInfoText;

  @NonNull
  public final LinearLayout upcomingMeetingInfoAttendeesLayout;

  /**
   * This class only finds the RecyclerView; it sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView upcomingMeetingAttendeesView;

  @NonNull
  public final ImageView shareView;

  /**
   * Only stores references; it performs no lookup of its own and relies on bind for the null
   * checks.
   */
  private ChimeUpcomingMeetingInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull TextView upcomingMeetingInfoTitle, @NonNull TextView upcomingMeetingInfoText, @NonNull LinearLayout upcomingMeetingInfoAttendeesLayout, @NonNull RecyclerView upcomingMeetingAttendeesView, @NonNull ImageView shareView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.upcomingMeetingInfoTitle = upcomingMeetingInfoTitle;
    this.upcomingMeetingInfoText = upcomingMeetingInfoText;
    this.upcomingMeetingInfoAttendeesLayout = upcomingMeetingInfoAttendeesLayout;
    this.upcomingMeetingAttendeesView = upcomingMeetingAttendeesView;
    this.shareView = shareView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeUpcomingMeetingInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeUpcomingMeetingInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent, even without attaching, lets the inflater build layout params of the
    // parent's type for the root, so its layout width and height are honored when it is added.
    View root = inflater.inflate(R.layout.chime_upcoming_meeting_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeUpcomingMeetingInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel_view;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_info_title;
      TextView upcomingMeetingInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingInfoTitle == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_info_text;
      TextView upcomingMeetingInfoText = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingInfoText == null) {
        break missingId;
      }

      // upcoming_meeting_info_attendees_layout and upcoming_meeting_attendees_view are separate
      // ids, each required on its own, and both are found by searching from the root.
      id = R.id.upcoming_meeting_info_attendees_layout;
      LinearLayout upcomingMeetingInfoAttendeesLayout = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingInfoAttendeesLayout == null) {
        break missingId;
      }

      id = R.id.upcoming_meeting_attendees_view;
      RecyclerView upcomingMeetingAttendeesView = ViewBindings.findChildViewById(rootView, id);
      if (upcomingMeetingAttendeesView == null) {
        break missingId;
      }

      id = R.id.share_view;
      ImageView shareView = ViewBindings.findChildViewById(rootView, id);
      if (shareView == null) {
        break missingId;
      }

      return new ChimeUpcomingMeetingInfoBinding((LinearLayout) rootView, cancelView, upcomingMeetingInfoTitle, upcomingMeetingInfoText, upcomingMeetingInfoAttendeesLayout, upcomingMeetingAttendeesView, shareView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // No binding object exists at this point, so a caller gets either a fully populated binding or
    // this exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
