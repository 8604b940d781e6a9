/*
 * Wraps the attendee item layout by inflating it, or by taking a root that is already inflated,
 * and then finding its single email text view. Both inflate overloads end in bind, which either
 * returns a binding holding the root LinearLayout and that view or throws when the view cannot be
 * found.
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

public final class ChimeMeetingInfoAttendeeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attendeeEmail;

  private ChimeMeetingInfoAttendeeItemBinding(@NonNull LinearLayout rootView, @NonNull TextView attendeeEmail) {
    this.rootView = rootView;
    this.attendeeEmail = attendeeEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingInfoAttendeeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingInfoAttendeeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching and then adds the root by hand, so bind receives
    // the layout's own root rather than the parent; attachToParent true therefore requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.chime_meeting_info_attendee_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingInfoAttendeeItemBinding bind(@NonNull View rootView) {
    int id;
    // The id variable is set before the lookup so that, after the break, it still names the view
    // that was not found.
    missingId: {
      id = R.id.attendee_email;
      TextView attendeeEmail = ViewBindings.findChildViewById(rootView, id);
      if (attendeeEmail == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout; any other root type fails
      // here with ClassCastException.
      return new ChimeMeetingInfoAttendeeItemBinding((LinearLayout) rootView, attendeeEmail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
