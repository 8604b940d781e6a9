/*
 * Binds a layout made of a single ImageView, which serves as the binding's root and only view.
 * There are no child lookups. bind checks for null and casts, so the root must be an ImageView.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.softphone.R;

public final class ContactDetailActionBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  /**
   * Only bind creates instances, after confirming the root is non-null.
   */
  private ContactDetailActionBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactDetailActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactDetailActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true the view is added to parent explicitly, which
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.contact_detail_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactDetailActionBinding bind(@NonNull View rootView) {
    // Checked by hand because @NonNull is not enforced at runtime, so a null root fails with the
    // name "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class than ImageView fails this cast with ClassCastException.
    return new ContactDetailActionBinding((ImageView) rootView);
  }
}
