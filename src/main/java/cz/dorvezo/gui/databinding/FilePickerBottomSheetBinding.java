/*
 * Holds typed references to the file picker bottom sheet's views: the root LinearLayout, an
 * options menu and a title. The root doubles as fileChooserLayout. bind therefore looks up only
 * the other two by id, and throws with the resource name of the first one missing.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class FilePickerBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the root; bind casts the root view rather than looking it up by id.
   */
  @NonNull
  public final LinearLayout fileChooserLayout;

  @NonNull
  public final LinearLayout fileChooserOptionsMenu;

  @NonNull
  public final TextView fileChooserTitle;

  private FilePickerBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fileChooserLayout, @NonNull LinearLayout fileChooserOptionsMenu,
      @NonNull TextView fileChooserTitle) {
    this.rootView = rootView;
    this.fileChooserLayout = fileChooserLayout;
    this.fileChooserOptionsMenu = fileChooserOptionsMenu;
    this.fileChooserTitle = fileChooserTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilePickerBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilePickerBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand on request; attachToParent true with a null parent
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.file_picker_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilePickerBottomSheetBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // A root that is not a LinearLayout throws ClassCastException here, before any lookup,
      // rather than reaching the missing-id path.
      LinearLayout fileChooserLayout = (LinearLayout) rootView;

      // Only the menu and the title can trigger the missing-view exception; the menu is checked
      // first.
      id = R.id.file_chooser_options_menu;
      LinearLayout fileChooserOptionsMenu = ViewBindings.findChildViewById(rootView, id);
      if (fileChooserOptionsMenu == null) {
        break missingId;
      }

      id = R.id.file_chooser_title;
      TextView fileChooserTitle = ViewBindings.findChildViewById(rootView, id);
      if (fileChooserTitle == null) {
        break missingId;
      }

      // Reached only when both looked-up children exist; the root is passed twice, as root and as
      // fileChooserLayout.
      return new FilePickerBottomSheetBinding((LinearLayout) rootView, fileChooserLayout,
          fileChooserOptionsMenu, fileChooserTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
