/*
 * Holds typed references to the dismiss button and the nested keypad of the call_keypad layout,
 * whose views are inflated straight into a caller's parent instead of under a root of their own.
 * inflate adds the layout's views to that parent and passes the parent to bind. bind looks up each
 * required child by id and fails with the missing view's resource name if one is absent, so
 * getRoot returns the caller's parent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.ActionButton;

public final class CallKeypadBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ActionButton callKeypadDismiss;

  @NonNull
  public final KeysBinding callKeypadview;

  private CallKeypadBinding(@NonNull View rootView,
      @NonNull ActionButton callKeypadDismiss, @NonNull KeysBinding callKeypadview) {
    this.rootView = rootView;
    this.callKeypadDismiss = callKeypadDismiss;
    this.callKeypadview = callKeypadview;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CallKeypadBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check makes a null parent fail with a named exception, because @NonNull is not
    // enforced at runtime.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent the inflater attaches the views and returns the parent itself. The
    // lookups in bind then run over all of the parent's children, including any views added
    // earlier.
    inflater.inflate(R.layout.call_keypad, parent);
    return bind(parent);
  }

  @NonNull
  public static CallKeypadBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id looked up last, so after a break it names the missing view. For
    // example, if the dismiss button is found but call_keypadview is not, the message carries
    // call_keypadview's resource name.
    missingId: {
      id = R.id.call_keypad_dismiss;
      ActionButton callKeypadDismiss = ViewBindings.findChildViewById(rootView, id);
      if (callKeypadDismiss == null) {
        break missingId;
      }

      id = R.id.call_keypadview;
      View callKeypadview = ViewBindings.findChildViewById(rootView, id);
      if (callKeypadview == null) {
        break missingId;
      }
      // The keypad child is exposed through its own nested binding rather than as a plain view.
      KeysBinding binding_callKeypadview = KeysBinding.bind(callKeypadview);

      return new CallKeypadBinding(rootView, callKeypadDismiss, binding_callKeypadview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
