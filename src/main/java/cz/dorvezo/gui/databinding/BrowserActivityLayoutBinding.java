/*
 * Holds typed references to the browser activity layout's views: a web view, an action button and
 * a progress bar under a ConstraintLayout root. Both inflate variants go through bind. bind looks
 * up each child by id and throws with the resource name of the first one not found.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;
import cz.dorvezo.widget.DorvezoWebView;

public final class BrowserActivityLayoutBinding implements ViewBinding {
  /**
   * bind casts the given view to ConstraintLayout, so a root of another type throws
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DorvezoWebView webView;

  @NonNull
  public final Button webViewAction;

  @NonNull
  public final ProgressBar webViewProgressBar;

  private BrowserActivityLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull DorvezoWebView webView, @NonNull Button webViewAction,
      @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.webView = webView;
    this.webViewAction = webViewAction;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowserActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowserActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach off and added manually, so bind receives the layout's own
    // root. A null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.browser_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowserActivityLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, and id is set before each one, so the first absent child decides
    // the reported id.
    missingId: {
      id = R.id.web_view;
      DorvezoWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.web_view_action;
      Button webViewAction = ViewBindings.findChildViewById(rootView, id);
      if (webViewAction == null) {
        break missingId;
      }

      id = R.id.web_view_progress_bar;
      ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      return new BrowserActivityLayoutBinding((ConstraintLayout) rootView, webView, webViewAction,
          webViewProgressBar);
    }
    // getResourceName turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
