/*
 * Binds the chime_init_dialog layout, holding its LinearLayout root and nine views below it: three
 * LinearLayouts plus an image, text, progress bar, edit field and two buttons. inflate builds the
 * tree and calls bind; bind resolves each view by id and returns the holder only when all nine
 * exist, otherwise throwing with the first missing id. Fields are final and set once, so the
 * holder stays tied to the tree it was bound from.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class ChimeInitDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * One of three LinearLayout fields besides the root; they share a type, so only the ids in bind
   * keep them apart.
   */
  @NonNull
  public final LinearLayout initAccountDialogContent;

  @NonNull
  public final LinearLayout initAccountView;

  @NonNull
  public final ImageView initAccountImage;

  @NonNull
  public final TextView initAccountMessage;

  @NonNull
  public final ProgressBar initAccountProgress;

  @NonNull
  public final Button chimeInitializationRetryButton;

  @NonNull
  public final LinearLayout editAccountView;

  @NonNull
  public final ChimeEditText initAccountNameEdit;

  @NonNull
  public final Button chimeInitializationEditButton;

  /**
   * Reachable only from bind, which has confirmed every argument is non-null.
   */
  private ChimeInitDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout initAccountDialogContent, @NonNull LinearLayout initAccountView, @NonNull ImageView initAccountImage, @NonNull TextView initAccountMessage, @NonNull ProgressBar initAccountProgress, @NonNull Button chimeInitializationRetryButton, @NonNull LinearLayout editAccountView, @NonNull ChimeEditText initAccountNameEdit, @NonNull Button chimeInitializationEditButton) {
    this.rootView = rootView;
    this.initAccountDialogContent = initAccountDialogContent;
    this.initAccountView = initAccountView;
    this.initAccountImage = initAccountImage;
    this.initAccountMessage = initAccountMessage;
    this.initAccountProgress = initAccountProgress;
    this.chimeInitializationRetryButton = chimeInitializationRetryButton;
    this.editAccountView = editAccountView;
    this.initAccountNameEdit = initAccountNameEdit;
    this.chimeInitializationEditButton = chimeInitializationEditButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeInitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeInitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the dialog root that bind needs, not the
    // parent.
    View root = inflater.inflate(R.layout.chime_init_dialog, parent, false);
    // The manual attach dereferences parent, so true with a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeInitDialogBinding bind(@NonNull View rootView) {
    int id;
    // Containers are looked up by id like leaf views, since the search reaches every level under
    // the root; editAccountView is found independently of initAccountView.
    missingId: {
      id = R.id.init_account_dialog_content;
      LinearLayout initAccountDialogContent = ViewBindings.findChildViewById(rootView, id);
      if (initAccountDialogContent == null) {
        break missingId;
      }

      id = R.id.init_account_view;
      LinearLayout initAccountView = ViewBindings.findChildViewById(rootView, id);
      if (initAccountView == null) {
        break missingId;
      }

      id = R.id.init_account_image;
      ImageView initAccountImage = ViewBindings.findChildViewById(rootView, id);
      if (initAccountImage == null) {
        break missingId;
      }

      id = R.id.init_account_message;
      TextView initAccountMessage = ViewBindings.findChildViewById(rootView, id);
      if (initAccountMessage == null) {
        break missingId;
      }

      id = R.id.init_account_progress;
      ProgressBar initAccountProgress = ViewBindings.findChildViewById(rootView, id);
      if (initAccountProgress == null) {
        break missingId;
      }

      id = R.id.chime_initialization_retry_button;
      Button chimeInitializationRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (chimeInitializationRetryButton == null) {
        break missingId;
      }

      id = R.id.edit_account_view;
      LinearLayout editAccountView = ViewBindings.findChildViewById(rootView, id);
      if (editAccountView == null) {
        break missingId;
      }

      id = R.id.init_account_name_edit;
      // Cast to ChimeEditText at this assignment, so a view of another class under
      // init_account_name_edit throws ClassCastException here.
      ChimeEditText initAccountNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (initAccountNameEdit == null) {
        break missingId;
      }

      id = R.id.chime_initialization_edit_button;
      Button chimeInitializationEditButton = ViewBindings.findChildViewById(rootView, id);
      if (chimeInitializationEditButton == null) {
        break missingId;
      }

      // Only reached when all nine lookups returned views; a non-LinearLayout root still fails at
      // this cast.
      return new ChimeInitDialogBinding((LinearLayout) rootView, initAccountDialogContent, initAccountView, initAccountImage, initAccountMessage, initAccountProgress, chimeInitializationRetryButton, editAccountView, initAccountNameEdit, chimeInitializationEditButton);
    }
    // Example: with init_account_progress absent the block exits after the fifth lookup, id holds
    // R.id.init_account_progress and the message ends in id/init_account_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
