/*
 * Wraps the chime_schedule_meeting_item layout, whose LinearLayout root holds four text views and
 * an info image view. The inflate overloads produce the tree, and bind resolves the five ids under
 * the root in a fixed order. It returns a holder of all five or throws with the name of the first
 * that cannot be found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeScheduleMeetingItemBinding implements ViewBinding {
  /**
   * Held privately; getRoot returns it with the LinearLayout type, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView dateView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final TextView meetingRunningView;

  @NonNull
  public final ImageView infoView;

  private ChimeScheduleMeetingItemBinding(@NonNull LinearLayout rootView, @NonNull TextView titleView, @NonNull TextView dateView, @NonNull TextView timeView, @NonNull TextView meetingRunningView, @NonNull ImageView infoView) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.dateView = dateView;
    this.timeView = timeView;
    this.meetingRunningView = meetingRunningView;
    this.infoView = infoView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeScheduleMeetingItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching, so the caller must
    // place getRoot() in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeScheduleMeetingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_schedule_meeting_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeScheduleMeetingItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The search covers the root's children and their subtrees, not the root view itself, so an
      // id set on the root cannot satisfy these lookups.
      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.date_view;
      TextView dateView = ViewBindings.findChildViewById(rootView, id);
      if (dateView == null) {
        break missingId;
      }

      id = R.id.time_view;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.meeting_running_view;
      TextView meetingRunningView = ViewBindings.findChildViewById(rootView, id);
      if (meetingRunningView == null) {
        break missingId;
      }

      id = R.id.info_view;
      ImageView infoView = ViewBindings.findChildViewById(rootView, id);
      if (infoView == null) {
        break missingId;
      }

      return new ChimeScheduleMeetingItemBinding((LinearLayout) rootView, titleView, dateView, timeView, meetingRunningView, infoView);
    }
    // getResourceName gives the package-qualified name, so the message ends in id/info_view when
    // only the info view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
