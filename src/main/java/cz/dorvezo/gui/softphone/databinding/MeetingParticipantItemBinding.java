/*
 * Binds the meeting_participant_item layout, with two TextViews, two FloatActionButton views and
 * an ImageView under a LinearLayout root, to typed fields. inflate creates the layout and passes
 * its root to bind, which resolves the five children in field order. A binding is returned only
 * when all five exist, so each field can be used without a null check. A missing child raises
 * NullPointerException naming its resource id.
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
import cz.dorvezo.softphone.widget.FloatActionButton;

public final class MeetingParticipantItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final TextView roleView;

  @NonNull
  public final FloatActionButton micView;

  @NonNull
  public final FloatActionButton videoView;

  @NonNull
  public final ImageView moreView;

  private MeetingParticipantItemBinding(@NonNull LinearLayout rootView, @NonNull TextView nameView, @NonNull TextView roleView, @NonNull FloatActionButton micView, @NonNull FloatActionButton videoView, @NonNull ImageView moreView) {
    this.rootView = rootView;
    this.nameView = nameView;
    this.roleView = roleView;
    this.micView = micView;
    this.videoView = videoView;
    this.moreView = moreView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingParticipantItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingParticipantItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attaching is done separately, so the returned
    // binding's root is the item view itself.
    View root = inflater.inflate(R.layout.meeting_participant_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingParticipantItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id first and breaks at its first null. For example, if mic_view exists
    // but video_view does not, id ends at R.id.video_view and more_view is never searched.
    missingId: {
      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.role_view;
      TextView roleView = ViewBindings.findChildViewById(rootView, id);
      if (roleView == null) {
        break missingId;
      }

      id = R.id.mic_view;
      // The generic lookup is checked against FloatActionButton at this assignment, so a view of
      // another type under this id throws ClassCastException instead of yielding null.
      FloatActionButton micView = ViewBindings.findChildViewById(rootView, id);
      if (micView == null) {
        break missingId;
      }

      id = R.id.video_view;
      FloatActionButton videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.more_view;
      ImageView moreView = ViewBindings.findChildViewById(rootView, id);
      if (moreView == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast requires the root to be a
      // LinearLayout.
      return new MeetingParticipantItemBinding((LinearLayout) rootView, nameView, roleView, micView, videoView, moreView);
    }
    // Names the first missing view through its resource name rather than the raw id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
