/*
 * Wraps the moderator_presence_required_view layout so callers reach its switch and button through
 * typed fields instead of repeated lookups. Both inflate overloads create the views and pass the
 * root to bind. bind finds each child by id and builds the binding, or throws naming the first id
 * it could not find.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ModeratorPresenceRequiredViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat joinAsMuted;

  @NonNull
  public final Button cancelMeetingView;

  private ModeratorPresenceRequiredViewBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat joinAsMuted, @NonNull Button cancelMeetingView) {
    this.rootView = rootView;
    this.joinAsMuted = joinAsMuted;
    this.cancelMeetingView = cancelMeetingView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModeratorPresenceRequiredViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModeratorPresenceRequiredViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Handing parent to the inflater lets it create suitable layout params. Passing false makes
    // inflate return the layout's own root, which is what bind needs. When attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.moderator_presence_required_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModeratorPresenceRequiredViewBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the view that was missing; for
    // example, join_as_muted when the switch is absent.
    missingId: {
      id = R.id.join_as_muted;
      SwitchCompat joinAsMuted = ViewBindings.findChildViewById(rootView, id);
      if (joinAsMuted == null) {
        break missingId;
      }

      id = R.id.cancel_meeting_view;
      Button cancelMeetingView = ViewBindings.findChildViewById(rootView, id);
      if (cancelMeetingView == null) {
        break missingId;
      }

      // The root view must be a LinearLayout or this cast throws ClassCastException.
      return new ModeratorPresenceRequiredViewBinding((LinearLayout) rootView, joinAsMuted, cancelMeetingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
