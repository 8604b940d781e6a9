/*
 * Binds a layout whose root is itself a DefaultVideoRenderView, used as a single video tile. There
 * are no children to look up. bind casts the root once and stores the same object both as the root
 * and as videoTile, so both getters point at one view.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView;

import cz.dorvezo.gui.softphone.R;

public final class ChimeVideoItemTileBinding implements ViewBinding {
  @NonNull
  private final DefaultVideoRenderView rootView;

  /**
   * Same object as rootView; it is exposed under a field name so callers can treat the tile the
   * same way as a looked-up child.
   */
  @NonNull
  public final DefaultVideoRenderView videoTile;

  private ChimeVideoItemTileBinding(@NonNull DefaultVideoRenderView rootView,
      @NonNull DefaultVideoRenderView videoTile) {
    this.rootView = rootView;
    this.videoTile = videoTile;
  }

  @Override
  @NonNull
  public DefaultVideoRenderView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeVideoItemTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeVideoItemTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards with addView only when asked; with attachToParent
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.chime_video_item_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeVideoItemTileBinding bind(@NonNull View rootView) {
    // Explicit because the annotation is not enforced at runtime; a null root fails here with the
    // name "rootView" rather than at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout root must be a DefaultVideoRenderView, or this cast throws ClassCastException; no
    // child search is done.
    DefaultVideoRenderView videoTile = (DefaultVideoRenderView) rootView;

    return new ChimeVideoItemTileBinding((DefaultVideoRenderView) rootView, videoTile);
  }
}
