/*
 * Binds a layout whose LinearLayout root contains four required children: an EditText param, a
 * Spinner, a SwitchCompat switchParam and a TextView type. inflate builds the view from the layout
 * resource and passes the root to bind. bind looks up the children in that order and returns a
 * binding only when all four are found. Otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class RewritingRuleItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText param;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final SwitchCompat switchParam;

  @NonNull
  public final TextView type;

  /**
   * Private, so instances exist only after bind has found every child view.
   */
  private RewritingRuleItemBinding(@NonNull LinearLayout rootView, @NonNull EditText param,
      @NonNull Spinner spinner, @NonNull SwitchCompat switchParam, @NonNull TextView type) {
    this.rootView = rootView;
    this.param = param;
    this.spinner = spinner;
    this.switchParam = switchParam;
    this.type = type;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RewritingRuleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RewritingRuleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that bind receives the layout root and not parent; parent still
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.rewriting_rule_item, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RewritingRuleItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup records its id before searching, so a break leaves id at the failed one; with
    // several views absent, the earliest in the order param, spinner, switchParam, type is
    // reported.
    missingId: {
      id = R.id.param;
      EditText param = ViewBindings.findChildViewById(rootView, id);
      if (param == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.switch_param;
      SwitchCompat switchParam = ViewBindings.findChildViewById(rootView, id);
      if (switchParam == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // All four lookups succeeded; the cast throws ClassCastException if the root is not a
      // LinearLayout.
      return new RewritingRuleItemBinding((LinearLayout) rootView, param, spinner, switchParam,
          type);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
