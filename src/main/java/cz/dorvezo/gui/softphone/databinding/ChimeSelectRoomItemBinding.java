/*
 * Binds the chime_select_room_item layout, a LinearLayout row with a main and a secondary text
 * view. inflate creates the row and bind locates both views beneath it. bind wraps them with the
 * root, or throws a NullPointerException that names the first id not found.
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

public final class ChimeSelectRoomItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mainTextView;

  @NonNull
  public final TextView secondaryTextView;

  private ChimeSelectRoomItemBinding(@NonNull LinearLayout rootView, @NonNull TextView mainTextView, @NonNull TextView secondaryTextView) {
    this.rootView = rootView;
    this.mainTextView = mainTextView;
    this.secondaryTextView = secondaryTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeSelectRoomItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, the only combination in which a null parent is
    // allowed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeSelectRoomItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_select_room_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeSelectRoomItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // main_text_view is checked first, so when both views are missing the error names
      // main_text_view.
      id = R.id.main_text_view;
      TextView mainTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainTextView == null) {
        break missingId;
      }

      id = R.id.secondary_text_view;
      TextView secondaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here; a root of another type passes every lookup and then
      // fails with ClassCastException.
      return new ChimeSelectRoomItemBinding((LinearLayout) rootView, mainTextView, secondaryTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
