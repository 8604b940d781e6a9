/*
 * Binds the list_item_picker layout (a title TextView, a RecyclerView and a cancel Button under a
 * LinearLayout root) to typed fields. inflate creates the layout and calls bind, and bind can also
 * take a root inflated elsewhere. The same R.id.cancel_view is looked up as an ImageView in
 * MeetingParticipantBinding; each binding searches only its own root, so the two types never meet.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ListItemPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView selectionTitle;

  /**
   * Returned without an adapter or layout manager; the caller must set both, or the list shows
   * nothing.
   */
  @NonNull
  public final RecyclerView selectionContentListView;

  @NonNull
  public final Button cancelView;

  private ListItemPickerBinding(@NonNull LinearLayout rootView, @NonNull TextView selectionTitle, @NonNull RecyclerView selectionContentListView, @NonNull Button cancelView) {
    this.rootView = rootView;
    this.selectionTitle = selectionTitle;
    this.selectionContentListView = selectionContentListView;
    this.cancelView = cancelView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; when attachToParent is true the view is added
    // afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.list_item_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemPickerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup breaks to the error path at its first null. For example, a missing
    // selection_content_list_view leaves id at that value and cancel_view is never searched.
    missingId: {
      id = R.id.selection_title;
      TextView selectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectionTitle == null) {
        break missingId;
      }

      id = R.id.selection_content_list_view;
      RecyclerView selectionContentListView = ViewBindings.findChildViewById(rootView, id);
      if (selectionContentListView == null) {
        break missingId;
      }

      id = R.id.cancel_view;
      // findChildViewById is generic, so a view with this id that is not a Button fails with
      // ClassCastException at this assignment rather than returning null.
      Button cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; the cast requires a LinearLayout root.
      return new ListItemPickerBinding((LinearLayout) rootView, selectionTitle, selectionContentListView, cancelView);
    }
    // id still holds the id that failed, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
