/*
 * Binds the message_media_preview_view layout, whose root is itself a RecyclerView. No child
 * lookup happens, and both rootView and messageAttachmentsList refer to that same object. inflate
 * creates the layout and calls bind, and bind can also wrap any RecyclerView passed directly.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.softphone.R;

public final class MessageMediaPreviewViewBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView messageAttachmentsList;

  private MessageMediaPreviewViewBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView messageAttachmentsList) {
    this.rootView = rootView;
    this.messageAttachmentsList = messageAttachmentsList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageMediaPreviewViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageMediaPreviewViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching, when asked for, happens through the
    // addView below.
    View root = inflater.inflate(R.layout.message_media_preview_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageMediaPreviewViewBinding bind(@NonNull View rootView) {
    // A null argument fails with NullPointerException carrying the message "rootView" before the
    // cast is tried.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView throws ClassCastException here; with this layout the root
    // and the list are the same view.
    RecyclerView messageAttachmentsList = (RecyclerView) rootView;

    return new MessageMediaPreviewViewBinding((RecyclerView) rootView, messageAttachmentsList);
  }
}
