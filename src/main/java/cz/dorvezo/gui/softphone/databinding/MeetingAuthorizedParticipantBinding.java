/*
 * Binds the meeting_authorized_participant layout, a LinearLayout root holding one TextView, to a
 * typed field. inflate creates the layout and passes its root to bind, while bind alone accepts a
 * root inflated elsewhere. Either way, a binding exists only when participant_view was found.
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

public final class MeetingAuthorizedParticipantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView participantView;

  private MeetingAuthorizedParticipantBinding(@NonNull LinearLayout rootView, @NonNull TextView participantView) {
    this.rootView = rootView;
    this.participantView = participantView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingAuthorizedParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingAuthorizedParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only shapes the layout params; the manual addView below
    // performs the attachment and requires a non-null parent.
    View root = inflater.inflate(R.layout.meeting_authorized_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingAuthorizedParticipantBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup, but the labeled block keeps the same shape as the multi-view
    // bindings: a null result breaks to the shared error path.
    missingId: {
      id = R.id.participant_view;
      TextView participantView = ViewBindings.findChildViewById(rootView, id);
      if (participantView == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new MeetingAuthorizedParticipantBinding((LinearLayout) rootView, participantView);
    }
    // Turns the failed id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
