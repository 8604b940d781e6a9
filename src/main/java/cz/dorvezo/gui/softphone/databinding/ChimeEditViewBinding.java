/*
 * Binds an EditText and its icon ImageView from a layout that is merged into a caller's parent.
 * inflate adds the views to the parent and calls bind on it. bind requires both children and
 * reports the first missing one by resource name.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeEditViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ImageView iconView;

  private ChimeEditViewBinding(@NonNull View rootView, @NonNull EditText editText,
      @NonNull ImageView iconView) {
    this.rootView = rootView;
    this.editText = editText;
    this.iconView = iconView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.chime_edit_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeEditViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // edit_text is searched first, so when both views are missing the error names it.
      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.icon_view;
      // Lookups cover every child of the root in order. If another layout with an icon_view id was
      // merged into the same parent first, that earlier view is the one returned.
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      return new ChimeEditViewBinding(rootView, editText, iconView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
