/*
 * Holds typed references to the EULA layout's web view and progress bar under a FrameLayout root.
 * Both inflate variants delegate to bind. bind finds each child by id and throws with the resource
 * name of the first one missing.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;
import cz.dorvezo.widget.DorvezoWebView;

public final class EulaLayoutBinding implements ViewBinding {
  /**
   * bind casts the given view to FrameLayout; any other root type throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DorvezoWebView eulaWebWeb;

  @NonNull
  public final ProgressBar progressBar;

  private EulaLayoutBinding(@NonNull FrameLayout rootView, @NonNull DorvezoWebView eulaWebWeb,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.eulaWebWeb = eulaWebWeb;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EulaLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EulaLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, then added to parent only when requested; that path needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.eula_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EulaLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is updated before each lookup, so the error names the web view if both children are
    // missing.
    missingId: {
      id = R.id.eula_web_web;
      DorvezoWebView eulaWebWeb = ViewBindings.findChildViewById(rootView, id);
      if (eulaWebWeb == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Reached only after both lookups succeed.
      return new EulaLayoutBinding((FrameLayout) rootView, eulaWebWeb, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
