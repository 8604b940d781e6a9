/*
 * Binds the chime_gallery_tile_item layout into one holder whose public final fields reach nine
 * views beneath a LinearLayout root, among them a VideoStreamView and a ChimeSignalStrengthView
 * from the project's own packages. Either inflate overload builds the tree and ends in bind, which
 * can also be applied to a view inflated elsewhere. bind looks the views up one by one and builds
 * the holder only when all nine are present; otherwise it throws, naming the first id that was not
 * found.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.data.VideoStreamView;
import cz.dorvezo.softphone.chime.widget.ChimeSignalStrengthView;

public final class ChimeGalleryTileItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout galleryTileContainerView;

  @NonNull
  public final VideoStreamView galleryVideoTileView;

  /**
   * Declared as plain View, so whatever class sits under gallery_tile_top_shadow is accepted
   * without a cast failure; the same holds for the next two fields.
   */
  @NonNull
  public final View galleryTileTopShadow;

  @NonNull
  public final View galleryTileBottomShadow;

  @NonNull
  public final View galleryActiveStateHighlight;

  @NonNull
  public final TextView galleryAttendeeNameView;

  @NonNull
  public final ImageView galleryMicViewVideo;

  @NonNull
  public final ImageView galleryMicViewAudio;

  @NonNull
  public final ChimeSignalStrengthView gallerySignalIndicatorView;

  /**
   * Only bind calls this private constructor, after each lookup has returned a non-null view.
   */
  private ChimeGalleryTileItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout galleryTileContainerView, @NonNull VideoStreamView galleryVideoTileView, @NonNull View galleryTileTopShadow, @NonNull View galleryTileBottomShadow, @NonNull View galleryActiveStateHighlight, @NonNull TextView galleryAttendeeNameView, @NonNull ImageView galleryMicViewVideo, @NonNull ImageView galleryMicViewAudio, @NonNull ChimeSignalStrengthView gallerySignalIndicatorView) {
    this.rootView = rootView;
    this.galleryTileContainerView = galleryTileContainerView;
    this.galleryVideoTileView = galleryVideoTileView;
    this.galleryTileTopShadow = galleryTileTopShadow;
    this.galleryTileBottomShadow = galleryTileBottomShadow;
    this.galleryActiveStateHighlight = galleryActiveStateHighlight;
    this.galleryAttendeeNameView = galleryAttendeeNameView;
    this.galleryMicViewVideo = galleryMicViewVideo;
    this.galleryMicViewAudio = galleryMicViewAudio;
    this.gallerySignalIndicatorView = gallerySignalIndicatorView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeGalleryTileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeGalleryTileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters, but attachToRoot stays false so the
    // returned view is the tile root that bind expects.
    View root = inflater.inflate(R.layout.chime_gallery_tile_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeGalleryTileItemBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so a break leaves id pointing at the view that
    // failed; views deeper in the tree are found too, as the search covers all levels below the
    // root.
    missingId: {
      id = R.id.gallery_tile_container_view;
      LinearLayout galleryTileContainerView = ViewBindings.findChildViewById(rootView, id);
      if (galleryTileContainerView == null) {
        break missingId;
      }

      id = R.id.gallery_video_tile_view;
      VideoStreamView galleryVideoTileView = ViewBindings.findChildViewById(rootView, id);
      if (galleryVideoTileView == null) {
        break missingId;
      }

      id = R.id.gallery_tile_top_shadow;
      View galleryTileTopShadow = ViewBindings.findChildViewById(rootView, id);
      if (galleryTileTopShadow == null) {
        break missingId;
      }

      id = R.id.gallery_tile_bottom_shadow;
      View galleryTileBottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (galleryTileBottomShadow == null) {
        break missingId;
      }

      id = R.id.gallery_active_state_highlight;
      View galleryActiveStateHighlight = ViewBindings.findChildViewById(rootView, id);
      if (galleryActiveStateHighlight == null) {
        break missingId;
      }

      id = R.id.gallery_attendee_name_view;
      TextView galleryAttendeeNameView = ViewBindings.findChildViewById(rootView, id);
      if (galleryAttendeeNameView == null) {
        break missingId;
      }

      id = R.id.gallery_mic_view_video;
      ImageView galleryMicViewVideo = ViewBindings.findChildViewById(rootView, id);
      if (galleryMicViewVideo == null) {
        break missingId;
      }

      id = R.id.gallery_mic_view_audio;
      ImageView galleryMicViewAudio = ViewBindings.findChildViewById(rootView, id);
      if (galleryMicViewAudio == null) {
        break missingId;
      }

      id = R.id.gallery_signal_indicator_view;
      // The assignment casts the result to ChimeSignalStrengthView, so a different class under
      // this id throws ClassCastException rather than reaching the null check.
      ChimeSignalStrengthView gallerySignalIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (gallerySignalIndicatorView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout root is not a LinearLayout, even
      // though all nine children were found.
      return new ChimeGalleryTileItemBinding((LinearLayout) rootView, galleryTileContainerView, galleryVideoTileView, galleryTileTopShadow, galleryTileBottomShadow, galleryActiveStateHighlight, galleryAttendeeNameView, galleryMicViewVideo, galleryMicViewAudio, gallerySignalIndicatorView);
    }
    // For an absent gallery_mic_view_audio the message reads Missing required view with ID:
    // followed by the package name and :id/gallery_mic_view_audio.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
