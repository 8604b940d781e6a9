/*
 * Binds one contact-detail row: a LinearLayout holding label and content text, a flag image, an
 * actions container, an info container and top and bottom dividers. inflate creates the row and
 * passes it to bind. bind finds all seven children by id in a fixed order and throws, naming the
 * first id not found, if any is absent. The resulting fields are never null.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ContactDetailRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View because nothing here needs more than View behaviour; the same holds for
   * topDivider.
   */
  @NonNull
  public final View bottomDivider;

  @NonNull
  public final LinearLayout contactActions;

  @NonNull
  public final LinearLayout contactInfo;

  @NonNull
  public final ImageView flag;

  @NonNull
  public final View topDivider;

  @NonNull
  public final TextView txtContent;

  @NonNull
  public final TextView txtLabel;

  /**
   * Private; reachable only from bind after all seven lookups succeed.
   */
  private ContactDetailRowBinding(@NonNull LinearLayout rootView, @NonNull View bottomDivider,
      @NonNull LinearLayout contactActions, @NonNull LinearLayout contactInfo,
      @NonNull ImageView flag, @NonNull View topDivider, @NonNull TextView txtContent,
      @NonNull TextView txtLabel) {
    this.rootView = rootView;
    this.bottomDivider = bottomDivider;
    this.contactActions = contactActions;
    this.contactInfo = contactInfo;
    this.flag = flag;
    this.topDivider = topDivider;
    this.txtContent = txtContent;
    this.txtLabel = txtLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactDetailRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row root's layout_ attributes are not applied until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactDetailRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false here so the parent only provides layout params; the addView below
    // performs the attach, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.contact_detail_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactDetailRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Seven lookups in this order; for example, if bottom_divider, contact_actions and
    // contact_info are found but flag is missing, the break leaves id as R.id.flag and the rest
    // are skipped.
    missingId: {
      id = R.id.bottom_divider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.contact_actions;
      LinearLayout contactActions = ViewBindings.findChildViewById(rootView, id);
      if (contactActions == null) {
        break missingId;
      }

      id = R.id.contact_info;
      LinearLayout contactInfo = ViewBindings.findChildViewById(rootView, id);
      if (contactInfo == null) {
        break missingId;
      }

      id = R.id.flag;
      ImageView flag = ViewBindings.findChildViewById(rootView, id);
      if (flag == null) {
        break missingId;
      }

      id = R.id.top_divider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.txt_content;
      TextView txtContent = ViewBindings.findChildViewById(rootView, id);
      if (txtContent == null) {
        break missingId;
      }

      id = R.id.txt_label;
      TextView txtLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLabel == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails here with ClassCastException even
      // when every child was found.
      return new ContactDetailRowBinding((LinearLayout) rootView, bottomDivider, contactActions,
          contactInfo, flag, topDivider, txtContent, txtLabel);
    }
    // For the case above the message ends with the resource name "id/flag".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
