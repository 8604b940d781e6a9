/*
 * Binds the meeting_duration_item layout, a LinearLayout root with one TextView named
 * durationValue, to a typed field. inflate creates the view and calls bind; bind checks that
 * duration_value exists under the given root and throws NullPointerException with the resource
 * name when it does not, so a returned binding always has a non-null field.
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

public final class MeetingDurationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView durationValue;

  private MeetingDurationItemBinding(@NonNull LinearLayout rootView, @NonNull TextView durationValue) {
    this.rootView = rootView;
    this.durationValue = durationValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingDurationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingDurationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; the view is attached by the explicit addView, so
    // bind always receives the item's own root.
    View root = inflater.inflate(R.layout.meeting_duration_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingDurationItemBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block, skipping construction, and falls through to the
    // error below.
    missingId: {
      id = R.id.duration_value;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; any other type throws ClassCastException here.
      return new MeetingDurationItemBinding((LinearLayout) rootView, durationValue);
    }
    // id holds R.id.duration_value at this point, because it is the only id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
