/*
 * Binds a layout whose LinearLayoutCompat root contains one RecyclerView, pushTests. inflate
 * builds the view from the layout resource and delegates to bind. bind finds the list by id and
 * returns a binding holding it and the root, or throws a NullPointerException naming the id when
 * the list is absent.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class PushTestWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Always non-null once the binding exists, since bind throws rather than store a missing view.
   */
  @NonNull
  public final RecyclerView pushTests;

  private PushTestWidgetLayoutBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RecyclerView pushTests) {
    this.rootView = rootView;
    this.pushTests = pushTests;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PushTestWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushTestWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the layout root, not parent, comes back for bind, while parent
    // still provides layout parameters.
    View root = inflater.inflate(R.layout.push_test_widget_layout, parent, false);
    // A null parent combined with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushTestWidgetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this block leaves id holding the id that was not found, for the message below.
    missingId: {
      id = R.id.push_tests;
      RecyclerView pushTests = ViewBindings.findChildViewById(rootView, id);
      if (pushTests == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayoutCompat.
      return new PushTestWidgetLayoutBinding((LinearLayoutCompat) rootView, pushTests);
    }
    // Resolves the integer id to its resource name so the exception identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
