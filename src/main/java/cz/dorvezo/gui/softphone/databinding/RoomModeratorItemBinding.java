/*
 * Typed access to one moderator row of the room_moderator_item layout: a name label and a remove
 * icon under a LinearLayout root. Inflating and binding follow a fixed path: the views are created
 * first, then bind resolves both children and either returns a ready binding or throws with the
 * resource name of the absent id.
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

public final class RoomModeratorItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final ImageView removeModerator;

  private RoomModeratorItemBinding(@NonNull LinearLayout rootView, @NonNull TextView nameView, @NonNull ImageView removeModerator) {
    this.rootView = rootView;
    this.nameView = nameView;
    this.removeModerator = removeModerator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoomModeratorItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoomModeratorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps parent's layout params but returns the row
    // itself. attachToParent then adds it by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.room_moderator_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoomModeratorItemBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to the id being searched for.
    missingId: {
      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.remove_moderator;
      ImageView removeModerator = ViewBindings.findChildViewById(rootView, id);
      if (removeModerator == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root is not a LinearLayout.
      return new RoomModeratorItemBinding((LinearLayout) rootView, nameView, removeModerator);
    }
    // The resource name, in package:type/entry form, tells the maintainer which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
