/*
 * Turns the chime_calendar_sign_in_item layout into a holder: inflate builds the tree and passes
 * its root to bind, which finds the ImageView and TextView by id and keeps them with the root in
 * public final fields, so callers skip repeated lookups.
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

public final class ChimeCalendarSignInItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView signInLogo;

  @NonNull
  public final TextView signInText;

  private ChimeCalendarSignInItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView signInLogo, @NonNull TextView signInText) {
    this.rootView = rootView;
    this.signInLogo = signInLogo;
    this.signInText = signInText;
  }

  /**
   * Returns LinearLayout instead of the interface's View, matching the cast that bind applies to
   * the root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeCalendarSignInItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeCalendarSignInItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root, not the parent, while a non-null
    // parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.chime_calendar_sign_in_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeCalendarSignInItemBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves its id in id and breaks out of this labeled block, so the code below
    // can name the absent view.
    missingId: {
      id = R.id.sign_in_logo;
      ImageView signInLogo = ViewBindings.findChildViewById(rootView, id);
      if (signInLogo == null) {
        break missingId;
      }

      id = R.id.sign_in_text;
      TextView signInText = ViewBindings.findChildViewById(rootView, id);
      if (signInText == null) {
        break missingId;
      }

      return new ChimeCalendarSignInItemBinding((LinearLayout) rootView, signInLogo, signInText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
