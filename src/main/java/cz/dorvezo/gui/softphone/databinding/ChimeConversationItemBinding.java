/*
 * Wraps the chime_conversation_item layout: inflate creates the tree, optionally attaches it to a
 * parent, and then calls bind, which fetches seven child views by id and passes them with the root
 * to the private constructor. The result exposes each view as a public final field, so holders of
 * the binding never repeat the lookups. bind succeeds only as a whole; any absent id aborts it
 * with an exception naming that id.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChatDateView;

public final class ChimeConversationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The assignment in bind casts the lookup result to ChatDateView, so a view of another class
   * under chat_date_view throws ClassCastException there.
   */
  @NonNull
  public final ChatDateView chatDateView;

  @NonNull
  public final ImageView attendeeAvatar;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final ProgressBar progressbar;

  @NonNull
  public final ImageView failedView;

  /**
   * Private, so instances come only from bind after every argument has been checked against null.
   */
  private ChimeConversationItemBinding(@NonNull LinearLayout rootView, @NonNull ChatDateView chatDateView, @NonNull ImageView attendeeAvatar, @NonNull TextView nameView, @NonNull TextView messageView, @NonNull TextView timeView, @NonNull ProgressBar progressbar, @NonNull ImageView failedView) {
    this.rootView = rootView;
    this.chatDateView = chatDateView;
    this.attendeeAvatar = attendeeAvatar;
    this.nameView = nameView;
    this.messageView = messageView;
    this.timeView = timeView;
    this.progressbar = progressbar;
    this.failedView = failedView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeConversationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeConversationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_conversation_item, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeConversationItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order, so with several ids absent the first one here is reported; if
      // both time_view and failed_view are missing, the exception names time_view.
      id = R.id.chat_date_view;
      ChatDateView chatDateView = ViewBindings.findChildViewById(rootView, id);
      if (chatDateView == null) {
        break missingId;
      }

      id = R.id.attendee_avatar;
      ImageView attendeeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (attendeeAvatar == null) {
        break missingId;
      }

      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.message_view;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      id = R.id.time_view;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      id = R.id.failed_view;
      ImageView failedView = ViewBindings.findChildViewById(rootView, id);
      if (failedView == null) {
        break missingId;
      }

      return new ChimeConversationItemBinding((LinearLayout) rootView, chatDateView, attendeeAvatar, nameView, messageView, timeView, progressbar, failedView);
    }
    // getResourceName yields the package:type/entry form, so the message ends in id/time_view for
    // a missing time_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
