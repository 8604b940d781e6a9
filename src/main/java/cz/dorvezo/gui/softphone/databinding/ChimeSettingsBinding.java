/*
 * Collects the nine views of the chime_settings layout: two progress bars, a nested LinearLayout
 * of fields, four ChimeEditText inputs, a SwitchCompat and a RecyclerView. The inflate overloads
 * inflate the layout and pass the root to bind, which resolves each id in turn under that root.
 * bind builds the holder only when all nine are present; the first absent id aborts with a
 * NullPointerException carrying its resource name. The resulting object is immutable, and every
 * public field refers into the same tree that getRoot returns.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

public final class ChimeSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar settingsInitProgress;

  /**
   * The edit fields below are found by searching from the root, not from inside this layout, so
   * their lookups do not depend on where they sit beneath the root.
   */
  @NonNull
  public final LinearLayout settingsFieldsLayout;

  @NonNull
  public final ChimeEditText settingsDisplayNameView;

  @NonNull
  public final ChimeEditText settingsCloudUsernameView;

  @NonNull
  public final ChimeEditText settingsCloudIdView;

  @NonNull
  public final SwitchCompat joinAsMuted;

  @NonNull
  public final ChimeEditText settingsCalendarSelectView;

  @NonNull
  public final ProgressBar settingsCalendarSelectViewProgress;

  @NonNull
  public final RecyclerView calendarAccountsView;

  /**
   * Ten views including the root, each passed in already checked for null by bind.
   */
  private ChimeSettingsBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar settingsInitProgress, @NonNull LinearLayout settingsFieldsLayout, @NonNull ChimeEditText settingsDisplayNameView, @NonNull ChimeEditText settingsCloudUsernameView, @NonNull ChimeEditText settingsCloudIdView, @NonNull SwitchCompat joinAsMuted, @NonNull ChimeEditText settingsCalendarSelectView, @NonNull ProgressBar settingsCalendarSelectViewProgress, @NonNull RecyclerView calendarAccountsView) {
    this.rootView = rootView;
    this.settingsInitProgress = settingsInitProgress;
    this.settingsFieldsLayout = settingsFieldsLayout;
    this.settingsDisplayNameView = settingsDisplayNameView;
    this.settingsCloudUsernameView = settingsCloudUsernameView;
    this.settingsCloudIdView = settingsCloudIdView;
    this.joinAsMuted = joinAsMuted;
    this.settingsCalendarSelectView = settingsCalendarSelectView;
    this.settingsCalendarSelectViewProgress = settingsCalendarSelectViewProgress;
    this.calendarAccountsView = calendarAccountsView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attachToParent only decides whether addView runs afterward, so
    // the view handed to bind is the inflated LinearLayout itself in both cases.
    View root = inflater.inflate(R.layout.chime_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookups start with the two progress views and the fields layout, so if several ids are
      // absent, the earliest in this sequence is the one named in the error.
      id = R.id.settings_init_progress;
      ProgressBar settingsInitProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsInitProgress == null) {
        break missingId;
      }

      id = R.id.settings_fields_layout;
      LinearLayout settingsFieldsLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsFieldsLayout == null) {
        break missingId;
      }

      id = R.id.settings_display_name_view;
      // The variable's type is enforced by the cast on assignment, so a view with this id that is
      // not a ChimeEditText fails with ClassCastException rather than the missing-id error.
      ChimeEditText settingsDisplayNameView = ViewBindings.findChildViewById(rootView, id);
      if (settingsDisplayNameView == null) {
        break missingId;
      }

      id = R.id.settings_cloud_username_view;
      ChimeEditText settingsCloudUsernameView = ViewBindings.findChildViewById(rootView, id);
      if (settingsCloudUsernameView == null) {
        break missingId;
      }

      id = R.id.settings_cloud_id_view;
      ChimeEditText settingsCloudIdView = ViewBindings.findChildViewById(rootView, id);
      if (settingsCloudIdView == null) {
        break missingId;
      }

      id = R.id.join_as_muted;
      SwitchCompat joinAsMuted = ViewBindings.findChildViewById(rootView, id);
      if (joinAsMuted == null) {
        break missingId;
      }

      id = R.id.settings_calendar_select_view;
      ChimeEditText settingsCalendarSelectView = ViewBindings.findChildViewById(rootView, id);
      if (settingsCalendarSelectView == null) {
        break missingId;
      }

      id = R.id.settings_calendar_select_view_progress;
      ProgressBar settingsCalendarSelectViewProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsCalendarSelectViewProgress == null) {
        break missingId;
      }

      id = R.id.calendar_accounts_view;
      RecyclerView calendarAccountsView = ViewBindings.findChildViewById(rootView, id);
      if (calendarAccountsView == null) {
        break missingId;
      }

      return new ChimeSettingsBinding((LinearLayout) rootView, settingsInitProgress, settingsFieldsLayout, settingsDisplayNameView, settingsCloudUsernameView, settingsCloudIdView, joinAsMuted, settingsCalendarSelectView, settingsCalendarSelectViewProgress, calendarAccountsView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, not as a resource exception, so a caller catching errors
    // from bind must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
