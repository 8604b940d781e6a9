/*
 * Binds the pdf_controls layout, whose root is a LinearLayout. No child view is exposed, so the
 * binding only holds and returns that root.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.R;

public final class PdfControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PdfControlsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the inflater return the new root instead of the
    // parent; the parent, if any, only supplies layout params.
    View root = inflater.inflate(R.layout.pdf_controls, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfControlsBinding bind(@NonNull View rootView) {
    // Fails with a NullPointerException naming "rootView" before the cast; a root that is not a
    // LinearLayout fails at the cast with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PdfControlsBinding((LinearLayout) rootView);
  }
}
