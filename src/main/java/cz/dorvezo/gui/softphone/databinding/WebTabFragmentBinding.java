/*
 * Gives the web tab fragment typed handles to its navigation buttons, URL label, web view
 * container, debug overlay and error panel. Every view is resolved once, when the binding is made.
 * Callers inflate the web_tab_fragment layout, or bind an already inflated root, and then work
 * with the public fields. All ten children must exist. If any is missing, the binding is not
 * built, and the exception names the first missing id in the order bind checks them.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class WebTabFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  /**
   * Held as a plain View, so the layout may use any view type here.
   */
  @NonNull
  public final View debugOverlay;

  @NonNull
  public final ImageButton forwardButton;

  @NonNull
  public final ImageButton homeButton;

  @NonNull
  public final TextView url;

  @NonNull
  public final FrameLayout webViewContainer;

  @NonNull
  public final LinearLayout webViewErrorContainer;

  @NonNull
  public final TextView webViewErrorMessage;

  @NonNull
  public final Button webViewErrorRetryButton;

  @NonNull
  public final Button webViewSslErrorContinueButton;

  /**
   * Private, so the only way to get an instance is bind, which guarantees that every field is
   * non-null.
   */
  private WebTabFragmentBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull View debugOverlay, @NonNull ImageButton forwardButton,
      @NonNull ImageButton homeButton, @NonNull TextView url,
      @NonNull FrameLayout webViewContainer, @NonNull LinearLayout webViewErrorContainer,
      @NonNull TextView webViewErrorMessage, @NonNull Button webViewErrorRetryButton,
      @NonNull Button webViewSslErrorContinueButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.debugOverlay = debugOverlay;
    this.forwardButton = forwardButton;
    this.homeButton = homeButton;
    this.url = url;
    this.webViewContainer = webViewContainer;
    this.webViewErrorContainer = webViewErrorContainer;
    this.webViewErrorMessage = webViewErrorMessage;
    this.webViewErrorRetryButton = webViewErrorRetryButton;
    this.webViewSslErrorContinueButton = webViewSslErrorContinueButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebTabFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container, and nothing attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebTabFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees parent only so it can produce layout params. Because attachToRoot is
    // false, it returns the fragment's own root for bind. Attaching afterwards requires parent to
    // be non-null.
    View root = inflater.inflate(R.layout.web_tab_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebTabFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in a fixed order: back button first, SSL continue button last. If both url and
      // home_button were missing, the error would name home_button.
      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.debug_overlay;
      View debugOverlay = ViewBindings.findChildViewById(rootView, id);
      if (debugOverlay == null) {
        break missingId;
      }

      id = R.id.forward_button;
      ImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.home_button;
      ImageButton homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.url;
      TextView url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.web_view_container;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      id = R.id.web_view_error_container;
      LinearLayout webViewErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewErrorContainer == null) {
        break missingId;
      }

      id = R.id.web_view_error_message;
      TextView webViewErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (webViewErrorMessage == null) {
        break missingId;
      }

      id = R.id.web_view_error_retry_button;
      Button webViewErrorRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (webViewErrorRetryButton == null) {
        break missingId;
      }

      id = R.id.web_view_ssl_error_continue_button;
      Button webViewSslErrorContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (webViewSslErrorContinueButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException before any binding
      // exists.
      return new WebTabFragmentBinding((LinearLayout) rootView, backButton, debugOverlay,
          forwardButton, homeButton, url, webViewContainer, webViewErrorContainer,
          webViewErrorMessage, webViewErrorRetryButton, webViewSslErrorContinueButton);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
