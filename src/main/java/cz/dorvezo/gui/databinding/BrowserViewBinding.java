/*
 * Holds typed references to the browser view layout's views: a progress bar, a progress frame and
 * a web view under a LinearLayout root. Inflation goes through bind. bind finds each child by id
 * and throws with the resource name of the first missing child.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;
import cz.dorvezo.widget.DorvezoWebView;

public final class BrowserViewBinding implements ViewBinding {
  /**
   * bind casts the given view to LinearLayout, so another root type throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout progressView;

  @NonNull
  public final DorvezoWebView webView;

  private BrowserViewBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout progressView, @NonNull DorvezoWebView webView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.progressView = progressView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowserViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowserViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added by hand when requested; attachToParent true with a null
    // parent throws NullPointerException.
    View root = inflater.inflate(R.layout.browser_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowserViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup sets id first, so leaving the labelled block reports the child that failed; the
    // order here fixes which one is named.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_view;
      FrameLayout progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.webView;
      DorvezoWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all three children were found.
      return new BrowserViewBinding((LinearLayout) rootView, progressBar, progressView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
