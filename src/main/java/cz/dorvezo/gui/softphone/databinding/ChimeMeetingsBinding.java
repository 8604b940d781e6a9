/*
 * Binds the meetings screen: a title text and a SwipeRefreshLayout around the meetings
 * RecyclerView, under a LinearLayout root. Each inflate overload produces the root and delegates
 * to bind. bind finds the three children in order and either returns the binding or throws naming
 * the first missing ID.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  /**
   * Found by its own ID; the RecyclerView below is looked up separately from the root, not taken
   * as this layout's child.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final RecyclerView meetingsView;

  private ChimeMeetingsBinding(@NonNull LinearLayout rootView, @NonNull TextView titleView, @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull RecyclerView meetingsView) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.meetingsView = meetingsView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root only when attachToParent is true, which then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.chime_meetings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingsBinding bind(@NonNull View rootView) {
    // Each lookup sets this first, so a break leaves the ID of the missing view here.
    int id;
    missingId: {
      // With title_view present and swipe_refresh_layout missing, the message names
      // swipe_refresh_layout, and meetings_view is never looked up.
      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.meetings_view;
      RecyclerView meetingsView = ViewBindings.findChildViewById(rootView, id);
      if (meetingsView == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout.
      return new ChimeMeetingsBinding((LinearLayout) rootView, titleView, swipeRefreshLayout, meetingsView);
    }
    // The numeric ID is turned into its resource name so the exception identifies the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
