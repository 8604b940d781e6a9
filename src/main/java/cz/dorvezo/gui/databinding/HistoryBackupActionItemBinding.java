/*
 * Binds a layout whose root is itself a TextView, so no child lookup is needed. bind checks the
 * root for null and returns it both as the root and as itemView, and inflate builds the view from
 * the layout resource and delegates to bind.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.R;

public final class HistoryBackupActionItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView itemView;

  private HistoryBackupActionItemBinding(@NonNull TextView rootView, @NonNull TextView itemView) {
    this.rootView = rootView;
    this.itemView = itemView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryBackupActionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryBackupActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching still applies parent's layout parameters and returns the
    // TextView itself instead of parent.
    View root = inflater.inflate(R.layout.history_backup_action_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryBackupActionItemBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass through the casts unnoticed, because casting null
    // does not throw.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // itemView and the root are the same object; the cast fails with ClassCastException for any
    // root that is not a TextView.
    TextView itemView = (TextView) rootView;

    return new HistoryBackupActionItemBinding((TextView) rootView, itemView);
  }
}
