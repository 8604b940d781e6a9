/*
 * View binding for the eula_web layout, which holds a web view, a progress bar and an included PDF
 * controls block. inflate builds the tree unattached, adds it to the parent if asked, and then
 * calls bind. bind finds each required child by id and throws a NullPointerException naming the
 * first one it cannot find. The included block gets its own PdfControlsBinding built from the
 * found child view.
 */
package cz.dorvezo.cloudsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.gui.databinding.PdfControlsBinding;
import cz.dorvezo.widget.DorvezoWebView;

public final class EulaWebBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DorvezoWebView eulaWebWeb;

  @NonNull
  public final PdfControlsBinding pdfControls;

  @NonNull
  public final ProgressBar progressBar;

  private EulaWebBinding(@NonNull FrameLayout rootView, @NonNull DorvezoWebView eulaWebWeb,
      @NonNull PdfControlsBinding pdfControls, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.eulaWebWeb = eulaWebWeb;
    this.pdfControls = pdfControls;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EulaWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EulaWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against the parent gives correct layout params while deferring attachment. A null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.eula_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EulaWebBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.eula_web_web;
      DorvezoWebView eulaWebWeb = ViewBindings.findChildViewById(rootView, id);
      if (eulaWebWeb == null) {
        break missingId;
      }

      id = R.id.pdf_controls;
      // The included layout is first found as a plain View, and its own binding then resolves the
      // controls inside it. A failure there comes from PdfControlsBinding.bind, not from the
      // missingId path here.
      View pdfControls = ViewBindings.findChildViewById(rootView, id);
      if (pdfControls == null) {
        break missingId;
      }
      PdfControlsBinding binding_pdfControls = PdfControlsBinding.bind(pdfControls);

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast requires the eula_web root to be a FrameLayout, otherwise ClassCastException is
      // thrown after all lookups succeed.
      return new EulaWebBinding((FrameLayout) rootView, eulaWebWeb, binding_pdfControls,
          progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
