/*
 * View binding for the theme_download layout, whose root view is itself a ProgressBar. status and
 * the root are the same object, so bind needs no child lookups: it only rejects a null view and
 * casts it. A root that is not a ProgressBar fails with ClassCastException.
 */
package cz.dorvezo.cloudsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.cloudsoftphone.R;

public final class ThemeDownloadBinding implements ViewBinding {
  @NonNull
  private final ProgressBar rootView;

  @NonNull
  public final ProgressBar status;

  private ThemeDownloadBinding(@NonNull ProgressBar rootView, @NonNull ProgressBar status) {
    this.rootView = rootView;
    this.status = status;
  }

  @Override
  @NonNull
  public ProgressBar getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemeDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThemeDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must not be null, because addView is called on it.
    View root = inflater.inflate(R.layout.theme_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThemeDownloadBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ProgressBar status = (ProgressBar) rootView;

    return new ThemeDownloadBinding((ProgressBar) rootView, status);
  }
}
