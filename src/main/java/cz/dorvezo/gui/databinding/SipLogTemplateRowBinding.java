/*
 * Binds a layout whose root is a single TextView, which serves as both the root and the data
 * field, so bind does no child lookups. inflate builds the view from the layout resource and
 * delegates to bind.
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

public final class SipLogTemplateRowBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView data;

  private SipLogTemplateRowBinding(@NonNull TextView rootView, @NonNull TextView data) {
    this.rootView = rootView;
    this.data = data;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SipLogTemplateRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SipLogTemplateRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching still applies parent's layout parameters and returns the
    // TextView itself.
    View root = inflater.inflate(R.layout.sip_log_template_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SipLogTemplateRowBinding bind(@NonNull View rootView) {
    // Casting null would not throw, so this check is the only thing that stops a null root from
    // being stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // data and the root are the same object; the cast throws ClassCastException if the root is not
    // a TextView.
    TextView data = (TextView) rootView;

    return new SipLogTemplateRowBinding((TextView) rootView, data);
  }
}
