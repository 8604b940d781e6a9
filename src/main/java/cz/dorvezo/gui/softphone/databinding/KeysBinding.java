/*
 * Wraps an already inflated view whose LinearLayout root contains a child with the id keys. There
 * is no inflate method, so callers must obtain the view elsewhere and pass it to bind, which
 * either returns a binding with both fields set or throws NullPointerException naming the missing
 * id.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class KeysBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout keys;

  private KeysBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout keys) {
    this.rootView = rootView;
    this.keys = keys;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KeysBinding bind(@NonNull View rootView) {
    int id = R.id.keys;
    LinearLayout keys = ViewBindings.findChildViewById(rootView, id);
    if (keys == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast also requires rootView itself to be a LinearLayout.
    return new KeysBinding((LinearLayout) rootView, keys);
  }
}
