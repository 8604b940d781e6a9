/*
 * Binds an icon plus main and secondary text labels from a layout merged into a caller's parent.
 * inflate attaches the layout's views to the parent and binds it. bind finds the three children by
 * id in order and throws a NullPointerException naming the first one absent, and getRoot gives
 * back the parent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeInfoViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final TextView mainTextView;

  @NonNull
  public final TextView secondaryTextView;

  private ChimeInfoViewBinding(@NonNull View rootView, @NonNull ImageView iconView,
      @NonNull TextView mainTextView, @NonNull TextView secondaryTextView) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.mainTextView = mainTextView;
    this.secondaryTextView = secondaryTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeInfoViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check is needed because @NonNull does not stop a null argument at runtime.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.chime_info_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeInfoViewBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. For example, if the icon and main text are found but the
    // secondary label is not, id is R.id.secondary_text_view when the block is left.
    missingId: {
      // The edit view binding uses the same icon_view id, so if both layouts are merged into one
      // parent, whichever child comes first in that parent is found.
      id = R.id.icon_view;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.main_text_view;
      TextView mainTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainTextView == null) {
        break missingId;
      }

      id = R.id.secondary_text_view;
      TextView secondaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTextView == null) {
        break missingId;
      }

      return new ChimeInfoViewBinding(rootView, iconView, mainTextView, secondaryTextView);
    }
    // getResourceName expands the numeric id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
