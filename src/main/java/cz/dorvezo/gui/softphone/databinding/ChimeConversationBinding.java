/*
 * Gives typed access to the views of the conversation screen: a RecyclerView for the messages, a
 * divider, and a compose area with a text field, a warning label, and cancel and send image views.
 * The layout has a RelativeLayout root of its own, so inflate can either leave it detached or add
 * it to a parent. In both cases bind then collects the seven children by id. Any absent child
 * stops binding with a NullPointerException naming that child's resource.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeConversationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView cancelView;

  @NonNull
  public final ConstraintLayout chimeConversationComposeView;

  @NonNull
  public final EditText composeMessageView;

  @NonNull
  public final TextView composeMessageWarningView;

  @NonNull
  public final RecyclerView conversationListView;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatImageView sendMessageView;

  private ChimeConversationBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView cancelView,
      @NonNull ConstraintLayout chimeConversationComposeView,
      @NonNull EditText composeMessageView, @NonNull TextView composeMessageWarningView,
      @NonNull RecyclerView conversationListView, @NonNull View divider,
      @NonNull AppCompatImageView sendMessageView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.chimeConversationComposeView = chimeConversationComposeView;
    this.composeMessageView = composeMessageView;
    this.composeMessageWarningView = composeMessageWarningView;
    this.conversationListView = conversationListView;
    this.divider = divider;
    this.sendMessageView = sendMessageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root carries no parent layout params until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives the root the parent's layout params.
    // addView then attaches it, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.chime_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeConversationBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup share one throw below. id is updated before each
    // search so it names the missing view; for example, a layout without the send button reaches
    // the throw with id equal to R.id.send_message_view.
    missingId: {
      id = R.id.cancel_view;
      AppCompatImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.chime_conversation_compose_view;
      ConstraintLayout chimeConversationComposeView = ViewBindings.findChildViewById(rootView, id);
      if (chimeConversationComposeView == null) {
        break missingId;
      }

      id = R.id.compose_message_view;
      EditText composeMessageView = ViewBindings.findChildViewById(rootView, id);
      if (composeMessageView == null) {
        break missingId;
      }

      id = R.id.compose_message_warning_view;
      TextView composeMessageWarningView = ViewBindings.findChildViewById(rootView, id);
      if (composeMessageWarningView == null) {
        break missingId;
      }

      id = R.id.conversation_list_view;
      RecyclerView conversationListView = ViewBindings.findChildViewById(rootView, id);
      if (conversationListView == null) {
        break missingId;
      }

      id = R.id.divider;
      // divider is kept as a plain View, so any view type under this id is accepted.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.send_message_view;
      AppCompatImageView sendMessageView = ViewBindings.findChildViewById(rootView, id);
      if (sendMessageView == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only after all seven children are found, so a root of
      // another type fails here with ClassCastException rather than earlier.
      return new ChimeConversationBinding((RelativeLayout) rootView, cancelView,
          chimeConversationComposeView, composeMessageView, composeMessageWarningView,
          conversationListView, divider, sendMessageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
