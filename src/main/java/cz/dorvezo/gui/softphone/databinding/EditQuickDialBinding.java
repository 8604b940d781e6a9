/*
 * Gives typed, final access to the views of the edit_quick_dial layout, so callers need no id
 * lookups or casts. Both inflate overloads inflate the layout, optionally add it to a parent, and
 * hand the root to bind. bind is the only path that builds an instance. It looks up each required
 * child by id in a fixed order and throws on the first one it cannot find, so a returned binding
 * never holds a null view. The root itself must be a CoordinatorLayout, since bind casts it after
 * all lookups succeed.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import cz.dorvezo.gui.softphone.R;

/**
 * Each public field is set once in the private constructor and never reassigned, so it keeps
 * pointing at the view found at bind time even if the view tree later changes.
 */
public final class EditQuickDialBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its concrete
   * CoordinatorLayout type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The view fields are declared in alphabetical order of their names, the same order in which
   * bind looks up the matching ids.
   */
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RelativeLayout associatedAccountBlfScopeLayout;

  @NonNull
  public final RelativeLayout associatedAccountCallsScopeLayout;

  @NonNull
  public final ImageView associatedAccountDropdownIcon;

  @NonNull
  public final LinearLayout associatedAccountLayout;

  @NonNull
  public final LinearLayout associatedAccountScopesLayout;

  @NonNull
  public final TextInputEditText associatedAccountSelect;

  @NonNull
  public final TextInputLayout associatedAccountSelectLayout;

  @NonNull
  public final LinearLayout associatedAccountSelectionLayout;

  @NonNull
  public final TextView associatedAccountTitle;

  @NonNull
  public final SwitchCompat blfScopeSwitch;

  @NonNull
  public final TextView blfScopeTitle;

  @NonNull
  public final SwitchCompat callsScopeSwitch;

  @NonNull
  public final TextView callsScopeTitle;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final TextInputLayout numberLayout;

  @NonNull
  public final Toolbar qdActionToolbar;

  @NonNull
  public final LinearLayout qdDetail;

  @NonNull
  public final TextInputEditText qdNumber;

  @NonNull
  public final ImageView qdPhoto;

  @NonNull
  public final TextInputEditText qdTitle;

  @NonNull
  public final TextInputLayout titleLayout;

  /**
   * Private so that bind is the only caller; it receives views that bind has already checked for
   * null, in the same order as the fields.
   */
  private EditQuickDialBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull RelativeLayout associatedAccountBlfScopeLayout,
      @NonNull RelativeLayout associatedAccountCallsScopeLayout,
      @NonNull ImageView associatedAccountDropdownIcon,
      @NonNull LinearLayout associatedAccountLayout,
      @NonNull LinearLayout associatedAccountScopesLayout,
      @NonNull TextInputEditText associatedAccountSelect,
      @NonNull TextInputLayout associatedAccountSelectLayout,
      @NonNull LinearLayout associatedAccountSelectionLayout,
      @NonNull TextView associatedAccountTitle, @NonNull SwitchCompat blfScopeSwitch,
      @NonNull TextView blfScopeTitle, @NonNull SwitchCompat callsScopeSwitch,
      @NonNull TextView callsScopeTitle, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull TextInputLayout numberLayout, @NonNull Toolbar qdActionToolbar,
      @NonNull LinearLayout qdDetail, @NonNull TextInputEditText qdNumber,
      @NonNull ImageView qdPhoto, @NonNull TextInputEditText qdTitle,
      @NonNull TextInputLayout titleLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.associatedAccountBlfScopeLayout = associatedAccountBlfScopeLayout;
    this.associatedAccountCallsScopeLayout = associatedAccountCallsScopeLayout;
    this.associatedAccountDropdownIcon = associatedAccountDropdownIcon;
    this.associatedAccountLayout = associatedAccountLayout;
    this.associatedAccountScopesLayout = associatedAccountScopesLayout;
    this.associatedAccountSelect = associatedAccountSelect;
    this.associatedAccountSelectLayout = associatedAccountSelectLayout;
    this.associatedAccountSelectionLayout = associatedAccountSelectionLayout;
    this.associatedAccountTitle = associatedAccountTitle;
    this.blfScopeSwitch = blfScopeSwitch;
    this.blfScopeTitle = blfScopeTitle;
    this.callsScopeSwitch = callsScopeSwitch;
    this.callsScopeTitle = callsScopeTitle;
    this.collapsingToolbar = collapsingToolbar;
    this.numberLayout = numberLayout;
    this.qdActionToolbar = qdActionToolbar;
    this.qdDetail = qdDetail;
    this.qdNumber = qdNumber;
    this.qdPhoto = qdPhoto;
    this.qdTitle = qdTitle;
    this.titleLayout = titleLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the exact view that was handed to bind, not a copy or a re-inflated layout.
    return rootView;
  }

  @NonNull
  public static EditQuickDialBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the view is inflated without a parent and left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditQuickDialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true, so the call returns the
    // layout root rather than the parent. The parent, if given, still supplies the layout params,
    // and the root is added by hand below.
    View root = inflater.inflate(R.layout.edit_quick_dial, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with a null parent this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditQuickDialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores the id before searching for it, so a break leaves id naming the view that
    // was not found, and the code after the block can report it.
    missingId: {
      id = R.id.app_bar;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, and
      // returns null when no child has the id.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.associated_account_blf_scope_layout;
      RelativeLayout associatedAccountBlfScopeLayout = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountBlfScopeLayout == null) {
        break missingId;
      }

      id = R.id.associated_account_calls_scope_layout;
      RelativeLayout associatedAccountCallsScopeLayout = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountCallsScopeLayout == null) {
        break missingId;
      }

      id = R.id.associated_account_dropdown_icon;
      ImageView associatedAccountDropdownIcon = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountDropdownIcon == null) {
        break missingId;
      }

      id = R.id.associated_account_layout;
      LinearLayout associatedAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountLayout == null) {
        break missingId;
      }

      id = R.id.associated_account_scopes_layout;
      LinearLayout associatedAccountScopesLayout = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountScopesLayout == null) {
        break missingId;
      }

      id = R.id.associated_account_select;
      TextInputEditText associatedAccountSelect = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountSelect == null) {
        break missingId;
      }

      id = R.id.associated_account_select_layout;
      TextInputLayout associatedAccountSelectLayout = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountSelectLayout == null) {
        break missingId;
      }

      id = R.id.associated_account_selection_layout;
      LinearLayout associatedAccountSelectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountSelectionLayout == null) {
        break missingId;
      }

      id = R.id.associated_account_title;
      TextView associatedAccountTitle = ViewBindings.findChildViewById(rootView, id);
      if (associatedAccountTitle == null) {
        break missingId;
      }

      id = R.id.blf_scope_switch;
      SwitchCompat blfScopeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blfScopeSwitch == null) {
        break missingId;
      }

      id = R.id.blf_scope_title;
      TextView blfScopeTitle = ViewBindings.findChildViewById(rootView, id);
      if (blfScopeTitle == null) {
        break missingId;
      }

      id = R.id.calls_scope_switch;
      SwitchCompat callsScopeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (callsScopeSwitch == null) {
        break missingId;
      }

      id = R.id.calls_scope_title;
      TextView callsScopeTitle = ViewBindings.findChildViewById(rootView, id);
      if (callsScopeTitle == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.number_layout;
      TextInputLayout numberLayout = ViewBindings.findChildViewById(rootView, id);
      if (numberLayout == null) {
        break missingId;
      }

      id = R.id.qd_action_toolbar;
      Toolbar qdActionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (qdActionToolbar == null) {
        break missingId;
      }

      id = R.id.qd_detail;
      LinearLayout qdDetail = ViewBindings.findChildViewById(rootView, id);
      if (qdDetail == null) {
        break missingId;
      }

      id = R.id.qd_number;
      TextInputEditText qdNumber = ViewBindings.findChildViewById(rootView, id);
      if (qdNumber == null) {
        break missingId;
      }

      id = R.id.qd_photo;
      ImageView qdPhoto = ViewBindings.findChildViewById(rootView, id);
      if (qdPhoto == null) {
        break missingId;
      }

      id = R.id.qd_title;
      TextInputEditText qdTitle = ViewBindings.findChildViewById(rootView, id);
      if (qdTitle == null) {
        break missingId;
      }

      // Because the lookups run in this fixed order, if both qd_photo and title_layout are
      // missing, the block is left at qd_photo and the error names only that view.
      id = R.id.title_layout;
      TextInputLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The cast throws a ClassCastException if the
      // root is not a CoordinatorLayout, even though all children were found.
      return new EditQuickDialBinding((CoordinatorLayout) rootView, appBar,
          associatedAccountBlfScopeLayout, associatedAccountCallsScopeLayout,
          associatedAccountDropdownIcon, associatedAccountLayout, associatedAccountScopesLayout,
          associatedAccountSelect, associatedAccountSelectLayout, associatedAccountSelectionLayout,
          associatedAccountTitle, blfScopeSwitch, blfScopeTitle, callsScopeSwitch, callsScopeTitle,
          collapsingToolbar, numberLayout, qdActionToolbar, qdDetail, qdNumber, qdPhoto, qdTitle,
          titleLayout);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, so the
    // message shows which view is missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying that name; no partially filled binding is
    // ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
