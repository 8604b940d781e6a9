/*
 * Binds an option row's icon and text by id. Unlike the other bindings, it is always inflated
 * directly into a required parent. The binding's root is that parent itself rather than a view of
 * its own.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class FileChooserOptionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView fileChooserOptionIcon;

  @NonNull
  public final TextView fileChooserOptionText;

  private FileChooserOptionBinding(@NonNull View rootView,
      @NonNull ImageView fileChooserOptionIcon, @NonNull TextView fileChooserOptionText) {
    this.rootView = rootView;
    this.fileChooserOptionIcon = fileChooserOptionIcon;
    this.fileChooserOptionText = fileChooserOptionText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FileChooserOptionBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is mandatory because the layout is inflated straight into it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views to parent, so bind is given parent and
    // searches it for the children.
    inflater.inflate(R.layout.file_chooser_option, parent);
    return bind(parent);
  }

  @NonNull
  public static FileChooserOptionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The icon is looked up first, so it is the one reported when both are absent.
    missingId: {
      id = R.id.file_chooser_option_icon;
      ImageView fileChooserOptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileChooserOptionIcon == null) {
        break missingId;
      }

      id = R.id.file_chooser_option_text;
      TextView fileChooserOptionText = ViewBindings.findChildViewById(rootView, id);
      if (fileChooserOptionText == null) {
        break missingId;
      }

      // The root is stored uncast, so any View type is accepted here.
      return new FileChooserOptionBinding(rootView, fileChooserOptionIcon, fileChooserOptionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
