/*
 * Binds the personal meeting row: a title text, a join button and setup, schedule and share images
 * under a LinearLayout root. Both inflate overloads hand the row root to bind. bind resolves the
 * five children in order and returns a binding only when all of them are found, otherwise it
 * throws naming the missing ID.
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

public final class ChimeMeetingPersonalItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Shares its ID with the join button of the regular meeting row, but lookups start from this
   * row's root, so the two layouts never resolve each other's views.
   */
  @NonNull
  public final Button joinMeetingView;

  @NonNull
  public final ImageView setupMeetingView;

  @NonNull
  public final ImageView scheduleMeetingView;

  @NonNull
  public final ImageView shareMeetingView;

  private ChimeMeetingPersonalItemBinding(@NonNull LinearLayout rootView, @NonNull TextView titleTextView, @NonNull Button joinMeetingView, @NonNull ImageView setupMeetingView, @NonNull ImageView scheduleMeetingView, @NonNull ImageView shareMeetingView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
    this.joinMeetingView = joinMeetingView;
    this.setupMeetingView = setupMeetingView;
    this.scheduleMeetingView = scheduleMeetingView;
    this.shareMeetingView = shareMeetingView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingPersonalItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingPersonalItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then adds the root itself when attachToParent is true, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.chime_meeting_personal_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingPersonalItemBinding bind(@NonNull View rootView) {
    // Each lookup writes its ID here before searching, so the break leaves the failing ID behind
    // for the message.
    int id;
    missingId: {
      // Order decides what is reported: if the title and the share image are both absent, only
      // title_text_view appears in the message.
      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.join_meeting_view;
      Button joinMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (joinMeetingView == null) {
        break missingId;
      }

      id = R.id.setup_meeting_view;
      ImageView setupMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (setupMeetingView == null) {
        break missingId;
      }

      id = R.id.schedule_meeting_view;
      ImageView scheduleMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleMeetingView == null) {
        break missingId;
      }

      id = R.id.share_meeting_view;
      ImageView shareMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (shareMeetingView == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout for this cast to succeed.
      return new ChimeMeetingPersonalItemBinding((LinearLayout) rootView, titleTextView, joinMeetingView, setupMeetingView, scheduleMeetingView, shareMeetingView);
    }
    // Converts the numeric ID into its resource name for a readable failure message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
