/*
 * Binds the chime_select_calendra_item layout, a LinearLayout with a calendar name and a calendar
 * email text view. inflate builds the tree and bind finds both views under the root, returning
 * them with the root or throwing when either is absent.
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

public final class ChimeSelectCalendraItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView calendarName;

  @NonNull
  public final TextView calendarEmail;

  /**
   * Private, so the two text views always come from bind's checked lookups.
   */
  private ChimeSelectCalendraItemBinding(@NonNull LinearLayout rootView, @NonNull TextView calendarName, @NonNull TextView calendarEmail) {
    this.rootView = rootView;
    this.calendarName = calendarName;
    this.calendarEmail = calendarEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeSelectCalendraItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeSelectCalendraItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_select_calendra_item, parent, false);
    // When attachToParent is true, the root joins the parent before bind runs, so if a required
    // view is missing the exception leaves the root already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeSelectCalendraItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.calendar_name;
      TextView calendarName = ViewBindings.findChildViewById(rootView, id);
      if (calendarName == null) {
        break missingId;
      }

      id = R.id.calendar_email;
      TextView calendarEmail = ViewBindings.findChildViewById(rootView, id);
      if (calendarEmail == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; if calendar_name is found but calendar_email is
      // not, the break leaves id at calendar_email for the message below.
      return new ChimeSelectCalendraItemBinding((LinearLayout) rootView, calendarName, calendarEmail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
