/*
 * Wraps a float_action_button layout whose root is itself the single bound view, so bind just
 * casts the root and stores it twice.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.FloatActionButton;

public final class FloatActionButtonBinding implements ViewBinding {
  @NonNull
  private final FloatActionButton rootView;

  @NonNull
  public final FloatActionButton fab;

  private FloatActionButtonBinding(@NonNull FloatActionButton rootView,
      @NonNull FloatActionButton fab) {
    this.rootView = rootView;
    this.fab = fab;
  }

  @Override
  @NonNull
  public FloatActionButton getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.float_action_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatActionButtonBinding bind(@NonNull View rootView) {
    // This explicit null check is needed because no child lookup runs here that would otherwise
    // fail on a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the button itself; the cast throws a ClassCastException for any other view type,
    // and both fields end up referring to the same object.
    FloatActionButton fab = (FloatActionButton) rootView;

    return new FloatActionButtonBinding((FloatActionButton) rootView, fab);
  }
}
