/*
 * Gives typed, non-null references to the views of the chime_participants_more_options layout.
 * Both inflate overloads build the view tree and pass its root to bind. bind looks up the title,
 * role, three action text views and the cancel button under that root, and wraps them with the
 * root in one immutable object. Calling bind directly reuses a tree inflated elsewhere.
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

public final class ChimeParticipantsMoreOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView roleView;

  @NonNull
  public final TextView makeModeratorView;

  @NonNull
  public final TextView revokeModeratorView;

  @NonNull
  public final TextView kickUserView;

  @NonNull
  public final Button cancelButton;

  /**
   * Private, so every instance comes from bind, which has already rejected a null for each view.
   */
  private ChimeParticipantsMoreOptionsBinding(@NonNull LinearLayout rootView, @NonNull TextView titleView, @NonNull TextView roleView, @NonNull TextView makeModeratorView, @NonNull TextView revokeModeratorView, @NonNull TextView kickUserView, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.roleView = roleView;
    this.makeModeratorView = makeModeratorView;
    this.revokeModeratorView = revokeModeratorView;
    this.kickUserView = kickUserView;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeParticipantsMoreOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeParticipantsMoreOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false, so it only supplies layout params and attaching happens by
    // hand below; that needs a non-null parent whenever attachToParent is true, because addView is
    // called on it directly.
    View root = inflater.inflate(R.layout.chime_participants_more_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeParticipantsMoreOptionsBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to the view it was seeking;
    // success returns from inside the block, so the throw below runs only on failure.
    missingId: {
      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.role_view;
      TextView roleView = ViewBindings.findChildViewById(rootView, id);
      if (roleView == null) {
        break missingId;
      }

      id = R.id.make_moderator_view;
      TextView makeModeratorView = ViewBindings.findChildViewById(rootView, id);
      if (makeModeratorView == null) {
        break missingId;
      }

      id = R.id.revoke_moderator_view;
      TextView revokeModeratorView = ViewBindings.findChildViewById(rootView, id);
      if (revokeModeratorView == null) {
        break missingId;
      }

      id = R.id.kick_user_view;
      TextView kickUserView = ViewBindings.findChildViewById(rootView, id);
      if (kickUserView == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new ChimeParticipantsMoreOptionsBinding((LinearLayout) rootView, titleView, roleView, makeModeratorView, revokeModeratorView, kickUserView, cancelButton);
    }
    // If title_view and role_view are found but make_moderator_view is not, id names
    // make_moderator_view here, and the message carries its resource name instead of a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
