/*
 * Binds the leave_meeting_view layout, a LinearLayout root holding three TextViews, to typed
 * fields. inflate creates the layout and hands its root to bind. bind resolves the three children
 * in order and returns an object only when all of them exist, so the public fields are never null.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class LeaveMeetingViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView leaveMeetingView;

  @NonNull
  public final TextView endMeetingAllView;

  @NonNull
  public final TextView cancelMeetingView;

  private LeaveMeetingViewBinding(@NonNull LinearLayout rootView, @NonNull TextView leaveMeetingView, @NonNull TextView endMeetingAllView, @NonNull TextView cancelMeetingView) {
    this.rootView = rootView;
    this.leaveMeetingView = leaveMeetingView;
    this.endMeetingAllView = endMeetingAllView;
    this.cancelMeetingView = cancelMeetingView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LeaveMeetingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LeaveMeetingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply layout params; attaching happens separately, so the view
    // handed to bind is always the inflated layout root.
    View root = inflater.inflate(R.layout.leave_meeting_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LeaveMeetingViewBinding bind(@NonNull View rootView) {
    int id;
    // The lookups stop at the first null. If end_meeting_all_view is missing, id keeps that value,
    // cancel_meeting_view is never searched, and the message names end_meeting_all_view.
    missingId: {
      id = R.id.leave_meeting_view;
      TextView leaveMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (leaveMeetingView == null) {
        break missingId;
      }

      id = R.id.end_meeting_all_view;
      TextView endMeetingAllView = ViewBindings.findChildViewById(rootView, id);
      if (endMeetingAllView == null) {
        break missingId;
      }

      id = R.id.cancel_meeting_view;
      TextView cancelMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (cancelMeetingView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new LeaveMeetingViewBinding((LinearLayout) rootView, leaveMeetingView, endMeetingAllView, cancelMeetingView);
    }
    // Reached only through a break; id is the failed lookup's id, turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
