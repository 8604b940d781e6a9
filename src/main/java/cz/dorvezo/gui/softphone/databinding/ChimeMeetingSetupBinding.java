/*
 * Binds the meeting setup form, whose root is a ScrollView. The form holds editable fields, an
 * info row for the meeting ID, a password-required switch, two RecyclerViews for moderators and
 * authorized participants, a PSTN PIN row with assign and delete buttons, and join, share, delete
 * and cancel buttons. Each inflate overload produces the root and passes it to bind. bind resolves
 * the seventeen children in a fixed order and builds the binding only when all are present.
 * Callers reach the views through the public final fields and the ScrollView through getRoot.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;
import cz.dorvezo.softphone.chime.widget.ChimeInfoView;

public final class ChimeMeetingSetupBinding implements ViewBinding {
  /**
   * The root here is a ScrollView rather than a LinearLayout, so getRoot's return type differs
   * from the other bindings in this package.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ChimeEditText meetingNameEdit;

  @NonNull
  public final ChimeInfoView meetingIdView;

  @NonNull
  public final ChimeEditText passwordEdit;

  /**
   * A SwitchCompat, so the password-required state is read and set through its checked state.
   */
  @NonNull
  public final SwitchCompat passwordRequiredView;

  @NonNull
  public final ChimeEditText regionView;

  @NonNull
  public final ChimeEditText validUntilView;

  /**
   * The moderator and authorized participant lists are separate RecyclerViews, each needing its
   * own adapter and layout manager from the caller before it shows rows.
   */
  @NonNull
  public final RecyclerView moderatorsView;

  /**
   * The add-moderator text field and its button are found independently of moderatorsView, so
   * nothing here connects their input to the list.
   */
  @NonNull
  public final ChimeEditText addModeratorEdit;

  @NonNull
  public final Button addModeratorButton;

  @NonNull
  public final RecyclerView authorizedParticipantsView;

  @NonNull
  public final ChimeInfoView pstnPinView;

  @NonNull
  public final Button assignPstnPinButton;

  @NonNull
  public final Button deletePstnPinButton;

  @NonNull
  public final Button joinButton;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final Button cancelButton;

  /**
   * All eighteen arguments are stored unchanged, and none of the fields can be reassigned after
   * construction.
   */
  private ChimeMeetingSetupBinding(@NonNull ScrollView rootView, @NonNull ChimeEditText meetingNameEdit, @NonNull ChimeInfoView meetingIdView, @NonNull ChimeEditText passwordEdit, @NonNull SwitchCompat passwordRequiredView, @NonNull ChimeEditText regionView, @NonNull ChimeEditText validUntilView, @NonNull RecyclerView moderatorsView, @NonNull ChimeEditText addModeratorEdit, @NonNull Button addModeratorButton, @NonNull RecyclerView authorizedParticipantsView, @NonNull ChimeInfoView pstnPinView, @NonNull Button assignPstnPinButton, @NonNull Button deletePstnPinButton, @NonNull Button joinButton, @NonNull Button shareButton, @NonNull Button deleteButton, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.meetingNameEdit = meetingNameEdit;
    this.meetingIdView = meetingIdView;
    this.passwordEdit = passwordEdit;
    this.passwordRequiredView = passwordRequiredView;
    this.regionView = regionView;
    this.validUntilView = validUntilView;
    this.moderatorsView = moderatorsView;
    this.addModeratorEdit = addModeratorEdit;
    this.addModeratorButton = addModeratorButton;
    this.authorizedParticipantsView = authorizedParticipantsView;
    this.pstnPinView = pstnPinView;
    this.assignPstnPinButton = assignPstnPinButton;
    this.deletePstnPinButton = deletePstnPinButton;
    this.joinButton = joinButton;
    this.shareButton = shareButton;
    this.deleteButton = deleteButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the root is added afterwards only when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.chime_meeting_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingSetupBinding bind(@NonNull View rootView) {
    // Updated before each of the seventeen lookups, so after a break it names the view that
    // failed.
    int id;
    missingId: {
      // Lookups run from meeting_name_edit down to cancel_button. If only cancel_button is absent,
      // all sixteen earlier lookups succeed before the failure; if meeting_name_edit and
      // delete_button are both absent, only meeting_name_edit is reported.
      id = R.id.meeting_name_edit;
      ChimeEditText meetingNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (meetingNameEdit == null) {
        break missingId;
      }

      // meeting_id_view and pstn_pin_view also occur in the meeting info layout, but the search is
      // confined to this form's root.
      id = R.id.meeting_id_view;
      ChimeInfoView meetingIdView = ViewBindings.findChildViewById(rootView, id);
      if (meetingIdView == null) {
        break missingId;
      }

      id = R.id.password_edit;
      ChimeEditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.password_required_view;
      SwitchCompat passwordRequiredView = ViewBindings.findChildViewById(rootView, id);
      if (passwordRequiredView == null) {
        break missingId;
      }

      id = R.id.region_view;
      ChimeEditText regionView = ViewBindings.findChildViewById(rootView, id);
      if (regionView == null) {
        break missingId;
      }

      id = R.id.valid_until_view;
      ChimeEditText validUntilView = ViewBindings.findChildViewById(rootView, id);
      if (validUntilView == null) {
        break missingId;
      }

      id = R.id.moderators_view;
      RecyclerView moderatorsView = ViewBindings.findChildViewById(rootView, id);
      if (moderatorsView == null) {
        break missingId;
      }

      id = R.id.add_moderator_edit;
      ChimeEditText addModeratorEdit = ViewBindings.findChildViewById(rootView, id);
      if (addModeratorEdit == null) {
        break missingId;
      }

      id = R.id.add_moderator_button;
      Button addModeratorButton = ViewBindings.findChildViewById(rootView, id);
      if (addModeratorButton == null) {
        break missingId;
      }

      id = R.id.authorized_participants_view;
      RecyclerView authorizedParticipantsView = ViewBindings.findChildViewById(rootView, id);
      if (authorizedParticipantsView == null) {
        break missingId;
      }

      id = R.id.pstn_pin_view;
      ChimeInfoView pstnPinView = ViewBindings.findChildViewById(rootView, id);
      if (pstnPinView == null) {
        break missingId;
      }

      id = R.id.assign_pstn_pin_button;
      Button assignPstnPinButton = ViewBindings.findChildViewById(rootView, id);
      if (assignPstnPinButton == null) {
        break missingId;
      }

      id = R.id.delete_pstn_pin_button;
      Button deletePstnPinButton = ViewBindings.findChildViewById(rootView, id);
      if (deletePstnPinButton == null) {
        break missingId;
      }

      id = R.id.join_button;
      Button joinButton = ViewBindings.findChildViewById(rootView, id);
      if (joinButton == null) {
        break missingId;
      }

      id = R.id.share_button;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; a LinearLayout root here would throw
      // ClassCastException.
      return new ChimeMeetingSetupBinding((ScrollView) rootView, meetingNameEdit, meetingIdView, passwordEdit, passwordRequiredView, regionView, validUntilView, moderatorsView, addModeratorEdit, addModeratorButton, authorizedParticipantsView, pstnPinView, assignPstnPinButton, deletePstnPinButton, joinButton, shareButton, deleteButton, cancelButton);
    }
    // The missing ID's resource name is appended to the fixed message text before the exception is
    // thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
