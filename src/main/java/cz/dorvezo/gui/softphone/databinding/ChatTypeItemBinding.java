/*
 * Wraps the chat_type_item layout, a single TextView that serves as both the root and the
 * chatOption field.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.softphone.R;

public final class ChatTypeItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView chatOption;

  private ChatTypeItemBinding(@NonNull TextView rootView, @NonNull TextView chatOption) {
    this.rootView = rootView;
    this.chatOption = chatOption;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatTypeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root has no parent layout params and stays detached until
    // someone adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatTypeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the optional addView that follows does the attaching
    // and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_type_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatTypeItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must itself be a TextView, otherwise this cast throws ClassCastException.
    TextView chatOption = (TextView) rootView;

    return new ChatTypeItemBinding((TextView) rootView, chatOption);
  }
}
