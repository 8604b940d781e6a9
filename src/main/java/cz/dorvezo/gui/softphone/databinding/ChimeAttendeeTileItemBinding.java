/*
 * Binds the attendee tile layout, a LinearLayout root holding seven views. These are a video
 * stream view, two shadow views, a highlight view, a name text, a mic image and a signal
 * indicator. bind finds each by id and stores it in a final field, throwing if one is absent.
 * inflate creates the layout and passes its root to bind, so both paths yield a fully filled
 * binding.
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

public final class ChimeAttendeeTileItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final VideoStreamView videoTileView;

  /**
   * The two shadows and the highlight are bound as plain Views, so callers get only View methods
   * on them without a cast.
   */
  @NonNull
  public final View attendeeTileTopShadow;

  @NonNull
  public final View attendeeTileBottomShadow;

  @NonNull
  public final View activeStateHighlight;

  @NonNull
  public final TextView attendeeNameView;

  @NonNull
  public final ImageView micView;

  @NonNull
  public final ChimeSignalStrengthView signalIndicatorView;

  private ChimeAttendeeTileItemBinding(@NonNull LinearLayout rootView, @NonNull VideoStreamView videoTileView, @NonNull View attendeeTileTopShadow, @NonNull View attendeeTileBottomShadow, @NonNull View activeStateHighlight, @NonNull TextView attendeeNameView, @NonNull ImageView micView, @NonNull ChimeSignalStrengthView signalIndicatorView) {
    this.rootView = rootView;
    this.videoTileView = videoTileView;
    this.attendeeTileTopShadow = attendeeTileTopShadow;
    this.attendeeTileBottomShadow = attendeeTileBottomShadow;
    this.activeStateHighlight = activeStateHighlight;
    this.attendeeNameView = attendeeNameView;
    this.micView = micView;
    this.signalIndicatorView = signalIndicatorView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeAttendeeTileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeAttendeeTileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the inflated root, not the parent, is what gets bound.
    View root = inflater.inflate(R.layout.chime_attendee_tile_item, parent, false);
    // With true, the parent must be non-null; otherwise addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeAttendeeTileItemBinding bind(@NonNull View rootView) {
    int id;
    // The seven lookups run in field order, each setting id first, and the first missing view
    // breaks out. E.g. with the video, shadows, highlight and name found but no mic_view, id is
    // R.id.mic_view and the signal indicator is not searched.
    missingId: {
      id = R.id.video_tile_view;
      VideoStreamView videoTileView = ViewBindings.findChildViewById(rootView, id);
      if (videoTileView == null) {
        break missingId;
      }

      id = R.id.attendee_tile_top_shadow;
      View attendeeTileTopShadow = ViewBindings.findChildViewById(rootView, id);
      if (attendeeTileTopShadow == null) {
        break missingId;
      }

      id = R.id.attendee_tile_bottom_shadow;
      View attendeeTileBottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (attendeeTileBottomShadow == null) {
        break missingId;
      }

      id = R.id.active_state_highlight;
      View activeStateHighlight = ViewBindings.findChildViewById(rootView, id);
      if (activeStateHighlight == null) {
        break missingId;
      }

      id = R.id.attendee_name_view;
      TextView attendeeNameView = ViewBindings.findChildViewById(rootView, id);
      if (attendeeNameView == null) {
        break missingId;
      }

      id = R.id.mic_view;
      ImageView micView = ViewBindings.findChildViewById(rootView, id);
      if (micView == null) {
        break missingId;
      }

      id = R.id.signal_indicator_view;
      ChimeSignalStrengthView signalIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (signalIndicatorView == null) {
        break missingId;
      }

      // Reached only when all seven views exist; the cast throws a ClassCastException if the root
      // is not a LinearLayout.
      return new ChimeAttendeeTileItemBinding((LinearLayout) rootView, videoTileView, attendeeTileTopShadow, attendeeTileBottomShadow, activeStateHighlight, attendeeNameView, micView, signalIndicatorView);
    }
    // Names only the first missing view in lookup order, turned from its numeric id into its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
