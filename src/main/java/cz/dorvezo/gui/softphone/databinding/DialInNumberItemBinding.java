/*
 * Binds the dial_in_number_item layout, a LinearLayout with a number text view and a description
 * text view. inflate builds the row and bind finds both views beneath the root. bind returns them
 * with the root, or throws a NullPointerException that names the first absent id.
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

public final class DialInNumberItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView numberView;

  @NonNull
  public final TextView descriptionView;

  private DialInNumberItemBinding(@NonNull LinearLayout rootView, @NonNull TextView numberView, @NonNull TextView descriptionView) {
    this.rootView = rootView;
    this.numberView = numberView;
    this.descriptionView = descriptionView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root instance on every call: the view that inflate produced or that bind
    // received.
    return rootView;
  }

  @NonNull
  public static DialInNumberItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialInNumberItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dial_in_number_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialInNumberItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.number_view;
      // Returns null rather than throwing when nothing under the root has this id, which is why
      // each result is checked.
      TextView numberView = ViewBindings.findChildViewById(rootView, id);
      if (numberView == null) {
        break missingId;
      }

      id = R.id.description_view;
      TextView descriptionView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionView == null) {
        break missingId;
      }

      return new DialInNumberItemBinding((LinearLayout) rootView, numberView, descriptionView);
    }
    // id still holds the last id tried, which is the missing one because the sequence stops at the
    // first null; getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
