/*
 * Binds the floating speaker layout: a CardView, a FrameLayout used as a video shadow, a video
 * stream view and a name label, all merged into a caller's parent. inflate adds them to that
 * parent and binds it, and bind resolves the four children in order, throwing on the first one
 * absent. floatingSpeakerRoot is a child found by id, not the binding's root; getRoot returns the
 * parent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.data.VideoStreamView;

public final class ChimeFloatingSpeakerViewLayoutBinding implements ViewBinding {
  /**
   * Differs from floatingSpeakerRoot: this is the view passed to bind, which is the caller's
   * parent when the binding is created through inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView floatingSpeakerNameView;

  @NonNull
  public final CardView floatingSpeakerRoot;

  @NonNull
  public final FrameLayout floatingSpeakerVideoShadow;

  @NonNull
  public final VideoStreamView floatingSpeakerVideoView;

  private ChimeFloatingSpeakerViewLayoutBinding(@NonNull View rootView,
      @NonNull TextView floatingSpeakerNameView, @NonNull CardView floatingSpeakerRoot,
      @NonNull FrameLayout floatingSpeakerVideoShadow,
      @NonNull VideoStreamView floatingSpeakerVideoView) {
    this.rootView = rootView;
    this.floatingSpeakerNameView = floatingSpeakerNameView;
    this.floatingSpeakerRoot = floatingSpeakerRoot;
    this.floatingSpeakerVideoShadow = floatingSpeakerVideoShadow;
    this.floatingSpeakerVideoView = floatingSpeakerVideoView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeFloatingSpeakerViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaching to parent returns parent, which is then bound directly.
    inflater.inflate(R.layout.chime_floating_speaker_view_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeFloatingSpeakerViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The name label is looked up first and the video view last. For example, a layout lacking
    // only the video view runs three successful lookups and then reports
    // floating_speaker_video_view.
    missingId: {
      id = R.id.floating_speaker_name_view;
      TextView floatingSpeakerNameView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerNameView == null) {
        break missingId;
      }

      id = R.id.floating_speaker_root;
      // A view of any type other than CardView under this id fails with ClassCastException at this
      // assignment.
      CardView floatingSpeakerRoot = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerRoot == null) {
        break missingId;
      }

      id = R.id.floating_speaker_video_shadow;
      FrameLayout floatingSpeakerVideoShadow = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerVideoShadow == null) {
        break missingId;
      }

      id = R.id.floating_speaker_video_view;
      VideoStreamView floatingSpeakerVideoView = ViewBindings.findChildViewById(rootView, id);
      if (floatingSpeakerVideoView == null) {
        break missingId;
      }

      return new ChimeFloatingSpeakerViewLayoutBinding(rootView, floatingSpeakerNameView,
          floatingSpeakerRoot, floatingSpeakerVideoShadow, floatingSpeakerVideoView);
    }
    // The resource name of the last id tried makes the failure point at the exact missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
