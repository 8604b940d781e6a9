/*
 * Binds the message_media_item_view layout, a FrameLayout root with nine children (containers,
 * icons, a text label, a progress bar and an error image), to typed fields. inflate creates the
 * layout and passes its root to bind. bind looks the ids up in a loop and then casts each result
 * by position into the constructor. A binding exists only when all nine views were found.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class MessageMediaItemViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final ImageView previewDelete;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final FrameLayout mediaPreview;

  @NonNull
  public final FrameLayout documentPreview;

  @NonNull
  public final ImageView videoIcon;

  @NonNull
  public final TextView extView;

  @NonNull
  public final ProgressBar previewProgress;

  @NonNull
  public final ImageView previewError;

  private MessageMediaItemViewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout previewContainer,
      @NonNull ImageView previewDelete, @NonNull ImageView thumbnail, @NonNull FrameLayout mediaPreview,
      @NonNull FrameLayout documentPreview, @NonNull ImageView videoIcon, @NonNull TextView extView,
      @NonNull ProgressBar previewProgress, @NonNull ImageView previewError) {
    this.rootView = rootView;
    this.previewContainer = previewContainer;
    this.previewDelete = previewDelete;
    this.thumbnail = thumbnail;
    this.mediaPreview = mediaPreview;
    this.documentPreview = documentPreview;
    this.videoIcon = videoIcon;
    this.extView = extView;
    this.previewProgress = previewProgress;
    this.previewError = previewError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageMediaItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageMediaItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.message_media_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageMediaItemViewBinding bind(@NonNull View rootView) {
    // The order of this array is a contract with the casts below: index i must name the view
    // passed as the (i+1)th constructor argument. Adding or reordering an id means changing both
    // places together.
    int[] ids = {R.id.preview_container, R.id.preview_delete, R.id.thumbnail, R.id.media_preview,
        R.id.document_preview, R.id.video_icon, R.id.ext_view, R.id.preview_progress, R.id.preview_error};
    View[] views = new View[ids.length];
    // The loop throws on the first missing view. For example, if thumbnail (index 2) is absent,
    // the message names thumbnail, and indices 3 to 8 are never searched.
    for (int i = 0; i < ids.length; i++) {
      // Results are stored as plain View, so a view of the wrong type is not caught here; it
      // surfaces as ClassCastException in the casts below, after every lookup has succeeded.
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Each cast relies on the index order above: views[3] is media_preview and becomes a
    // FrameLayout, and views[7] is preview_progress and becomes a ProgressBar. The root cast also
    // requires the root to be a FrameLayout.
    return new MessageMediaItemViewBinding((FrameLayout) rootView, (FrameLayout) views[0], (ImageView) views[1],
        (ImageView) views[2], (FrameLayout) views[3], (FrameLayout) views[4], (ImageView) views[5],
        (TextView) views[6], (ProgressBar) views[7], (ImageView) views[8]);
  }
}
