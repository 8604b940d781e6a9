/*
 * Binds a layout whose ConstraintLayout root contains an accountName TextView and two Buttons,
 * testDelayedButton and testImmediateButton. inflate builds the view from the layout resource and
 * hands it to bind. bind looks up the three children in a fixed order and returns a binding only
 * when all are found; otherwise it throws naming the first missing id.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class PushTestListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView accountName;

  @NonNull
  public final Button testDelayedButton;

  @NonNull
  public final Button testImmediateButton;

  /**
   * Private, so every instance passes through bind's lookups and all fields are non-null.
   */
  private PushTestListItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView accountName,
      @NonNull Button testDelayedButton, @NonNull Button testImmediateButton) {
    this.rootView = rootView;
    this.accountName = accountName;
    this.testDelayedButton = testDelayedButton;
    this.testImmediateButton = testImmediateButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PushTestListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushTestListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the returned view is the layout root that bind searches, while
    // parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.push_test_list_item, parent, false);
    // Calling with attachToParent true and a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushTestListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives one exit for every failed lookup; id keeps the last value assigned,
    // which is the id that returned null.
    missingId: {
      id = R.id.account_name;
      TextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      // Lookup order matters only for reporting: if both buttons are missing, the delayed button's
      // id is the one named.
      id = R.id.test_delayed_button;
      Button testDelayedButton = ViewBindings.findChildViewById(rootView, id);
      if (testDelayedButton == null) {
        break missingId;
      }

      id = R.id.test_immediate_button;
      Button testImmediateButton = ViewBindings.findChildViewById(rootView, id);
      if (testImmediateButton == null) {
        break missingId;
      }

      // All three children were found; the cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      return new PushTestListItemBinding((ConstraintLayout) rootView, accountName,
          testDelayedButton, testImmediateButton);
    }
    // Converts the numeric id to its resource name so the message identifies which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
