/*
 * Binds a layout whose LinearLayoutCompat root contains a RecyclerView, ruleItemList, and a
 * TextView, title. inflate builds the view from the layout resource and delegates to bind. bind
 * finds both children by id and returns a binding only if both exist. If one is missing, it throws
 * a NullPointerException naming the first missing id.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class RuleSelectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final RecyclerView ruleItemList;

  @NonNull
  public final TextView title;

  /**
   * Private, so every instance has passed bind's checks and neither child field is null.
   */
  private RuleSelectionDialogBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RecyclerView ruleItemList, @NonNull TextView title) {
    this.rootView = rootView;
    this.ruleItemList = ruleItemList;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static RuleSelectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RuleSelectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the returned view is the layout root that bind searches, while
    // parent still gives the root its layout parameters.
    View root = inflater.inflate(R.layout.rule_selection_dialog, parent, false);
    // parent must not be null when attachToParent is true, since addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RuleSelectionDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this block leaves id holding the id that returned null.
    missingId: {
      id = R.id.rule_item_list;
      RecyclerView ruleItemList = ViewBindings.findChildViewById(rootView, id);
      if (ruleItemList == null) {
        break missingId;
      }

      // If both children are missing, this lookup never runs, so the message names the list's id.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayoutCompat.
      return new RuleSelectionDialogBinding((LinearLayoutCompat) rootView, ruleItemList, title);
    }
    // Converts the integer id into a resource name so the failure message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
