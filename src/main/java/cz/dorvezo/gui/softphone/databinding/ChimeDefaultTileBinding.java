/*
 * Binds a tile made of an icon ImageView and a FrameLayout, merged into a caller's parent. inflate
 * appends the layout's views to that parent and binds the parent, so both lookups search every
 * child of the parent and getRoot returns the parent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeDefaultTileBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout tileIconLayout;

  @NonNull
  public final ImageView tileIconView;

  private ChimeDefaultTileBinding(@NonNull View rootView, @NonNull FrameLayout tileIconLayout,
      @NonNull ImageView tileIconView) {
    this.rootView = rootView;
    this.tileIconLayout = tileIconLayout;
    this.tileIconView = tileIconView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeDefaultTileBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The inflater returns the parent itself here, so the call's result is not needed.
    inflater.inflate(R.layout.chime_default_tile, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeDefaultTileBinding bind(@NonNull View rootView) {
    int id;
    // The layout is checked before the icon. If both are missing, the message names
    // tile_icon_layout, since the first miss ends the search.
    missingId: {
      id = R.id.tile_icon_layout;
      FrameLayout tileIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (tileIconLayout == null) {
        break missingId;
      }

      id = R.id.tile_icon_view;
      ImageView tileIconView = ViewBindings.findChildViewById(rootView, id);
      if (tileIconView == null) {
        break missingId;
      }

      return new ChimeDefaultTileBinding(rootView, tileIconLayout, tileIconView);
    }
    // Reached only through a break, so id is the one that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
