/*
 * Binds a layout made of a single ImageView. The view is exposed both as the root and as
 * secondAction. bind does no child search: it checks the root for null, casts it, and passes the
 * same object into both fields.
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

public final class ContactDetailListActionBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  /**
   * Identical to rootView, not a child of it, so changing secondAction changes the root view
   * itself.
   */
  @NonNull
  public final ImageView secondAction;

  private ContactDetailListActionBinding(@NonNull ImageView rootView,
      @NonNull ImageView secondAction) {
    this.rootView = rootView;
    this.secondAction = secondAction;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactDetailListActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactDetailListActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; attachToParent true then calls addView, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.contact_detail_list_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactDetailListActionBinding bind(@NonNull View rootView) {
    // Explicit check, since the annotation alone does not stop a null at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be an ImageView; this cast and the one below act on the same reference.
    ImageView secondAction = (ImageView) rootView;

    return new ContactDetailListActionBinding((ImageView) rootView, secondAction);
  }
}
