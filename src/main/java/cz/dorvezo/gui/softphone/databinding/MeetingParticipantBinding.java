/*
 * Binds the meeting_participant layout to typed fields: an ImageView for cancelling, a mute-all
 * Button and a RecyclerView for participants, all under a LinearLayout root. inflate creates the
 * layout and passes its root to bind. bind resolves the three children in that order and returns a
 * binding only when all of them exist; otherwise it throws NullPointerException naming the first
 * missing id.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class MeetingParticipantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final Button muteAllButton;

  /**
   * No adapter or layout manager is set here; the caller must supply both before rows appear.
   */
  @NonNull
  public final RecyclerView participantListView;

  private MeetingParticipantBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull Button muteAllButton, @NonNull RecyclerView participantListView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.muteAllButton = muteAllButton;
    this.participantListView = participantListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only contributes layout params; if attachToParent
    // is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.meeting_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingParticipantBinding bind(@NonNull View rootView) {
    int id;
    // The lookups stop at the first null. If mute_all_button is missing, id stays at that value
    // and participant_list_view is not searched.
    missingId: {
      id = R.id.cancel_view;
      // Here R.id.cancel_view must be an ImageView, while ListItemPickerBinding expects a Button
      // with the same id; a view of the wrong type fails with ClassCastException at this
      // assignment.
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.mute_all_button;
      Button muteAllButton = ViewBindings.findChildViewById(rootView, id);
      if (muteAllButton == null) {
        break missingId;
      }

      id = R.id.participant_list_view;
      RecyclerView participantListView = ViewBindings.findChildViewById(rootView, id);
      if (participantListView == null) {
        break missingId;
      }

      // Reached only with all three views found; the root cast requires a LinearLayout.
      return new MeetingParticipantBinding((LinearLayout) rootView, cancelView, muteAllButton, participantListView);
    }
    // Reports the id left in id, which is the first lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
