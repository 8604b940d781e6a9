/*
 * Binds the messages_delete_dialog layout (a title TextView, a description TextView and a CheckBox
 * under a LinearLayout root) to typed fields. inflate creates the layout and passes its root to
 * bind. bind nests one check inside another instead of using a labeled block, but it reaches the
 * same result: a binding when all three views exist, and otherwise NullPointerException naming the
 * first missing one.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class MessagesDeleteDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messagesDeleteTitle;

  @NonNull
  public final TextView messagesDeleteDescription;

  @NonNull
  public final CheckBox messagesDeleteConfirmationCheckbox;

  private MessagesDeleteDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView messagesDeleteTitle,
      @NonNull TextView messagesDeleteDescription, @NonNull CheckBox messagesDeleteConfirmationCheckbox) {
    this.rootView = rootView;
    this.messagesDeleteTitle = messagesDeleteTitle;
    this.messagesDeleteDescription = messagesDeleteDescription;
    this.messagesDeleteConfirmationCheckbox = messagesDeleteConfirmationCheckbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesDeleteDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesDeleteDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.messages_delete_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesDeleteDialogBinding bind(@NonNull View rootView) {
    // id is reassigned just before each lookup and left unchanged after a failure, so the shared
    // throw below always reports the failing id.
    int id = R.id.messages_delete_title;
    TextView messagesDeleteTitle = ViewBindings.findChildViewById(rootView, id);
    if (messagesDeleteTitle != null) {
      // Reached only when the title was found. If the description is missing, control falls out of
      // the nested ifs with id at R.id.messages_delete_description, and the checkbox is never
      // searched.
      id = R.id.messages_delete_description;
      TextView messagesDeleteDescription = ViewBindings.findChildViewById(rootView, id);
      if (messagesDeleteDescription != null) {
        id = R.id.messages_delete_confirmation_checkbox;
        CheckBox messagesDeleteConfirmationCheckbox = ViewBindings.findChildViewById(rootView, id);
        if (messagesDeleteConfirmationCheckbox != null) {
          // Only the innermost branch constructs a binding; the cast requires the root to be a
          // LinearLayout.
          return new MessagesDeleteDialogBinding((LinearLayout) rootView, messagesDeleteTitle,
              messagesDeleteDescription, messagesDeleteConfirmationCheckbox);
        }
      }
    }
    // Every failed lookup ends here, with id naming the view that was null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
