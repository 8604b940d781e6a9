/*
 * Binds the chime_fragment layout, whose FrameLayout root holds two FrameLayout children and a
 * BottomNavigationView from the Material components library. inflate produces the tree and bind
 * resolves the three children by id, failing with an exception that names the first id it cannot
 * find.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.dorvezo.gui.softphone.R;

public final class ChimeFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentView;

  @NonNull
  public final BottomNavigationView navigationView;

  @NonNull
  public final FrameLayout fragmentView;

  private ChimeFragmentBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentView, @NonNull BottomNavigationView navigationView, @NonNull FrameLayout fragmentView) {
    this.rootView = rootView;
    this.contentView = contentView;
    this.navigationView = navigationView;
    this.fragmentView = fragmentView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * unattached.
   */
  @NonNull
  public static ChimeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.content_view;
      FrameLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.navigation_view;
      BottomNavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.fragment_view;
      FrameLayout fragmentView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentView == null) {
        break missingId;
      }

      // contentView and fragmentView have the same type, so only the ids decide which view lands
      // in which field; swapping the ids in the layout would pass every check.
      return new ChimeFragmentBinding((FrameLayout) rootView, contentView, navigationView, fragmentView);
    }
    // Reached only through a break, with id holding the failed lookup; e.g. an absent
    // navigation_view makes the message end in id/navigation_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
