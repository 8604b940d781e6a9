/*
 * Binds the meeting info layout: a cancel image, a name text, four ChimeInfoView rows, and a
 * LinearLayout wrapping a RecyclerView of PSTN numbers. Each inflate overload produces the root
 * and hands it to bind. bind resolves the eight children by ID in a fixed order and builds the
 * binding only when every one is found. Callers then use the public final fields, assigned once in
 * the private constructor, and reach the root through getRoot.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeInfoView;

public final class ChimeMeetingInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cancelView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final ChimeInfoView meetingIdView;

  @NonNull
  public final ChimeInfoView passwordView;

  @NonNull
  public final ChimeInfoView pstnPinView;

  @NonNull
  public final ChimeInfoView pstnPasswordView;

  /**
   * Looked up by its own ID, not taken as the parent of pstnNumbersView, so the wrapper and the
   * list inside it can be handled separately.
   */
  @NonNull
  public final LinearLayout pstnNumbersLayout;

  /**
   * Only located here; the RecyclerView shows no rows until the caller gives it an adapter and a
   * layout manager.
   */
  @NonNull
  public final RecyclerView pstnNumbersView;

  private ChimeMeetingInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageView cancelView, @NonNull TextView nameView, @NonNull ChimeInfoView meetingIdView, @NonNull ChimeInfoView passwordView, @NonNull ChimeInfoView pstnPinView, @NonNull ChimeInfoView pstnPasswordView, @NonNull LinearLayout pstnNumbersLayout, @NonNull RecyclerView pstnNumbersView) {
    this.rootView = rootView;
    this.cancelView = cancelView;
    this.nameView = nameView;
    this.meetingIdView = meetingIdView;
    this.passwordView = passwordView;
    this.pstnPinView = pstnPinView;
    this.pstnPasswordView = pstnPasswordView;
    this.pstnNumbersLayout = pstnNumbersLayout;
    this.pstnNumbersView = pstnNumbersView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand afterwards, so bind always works on the
    // layout root; attachToParent true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.chime_meeting_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingInfoBinding bind(@NonNull View rootView) {
    // Each lookup first stores its ID here, so whichever lookup breaks out leaves the missing
    // view's ID for the error message below.
    int id;
    // Returning from inside this labelled block is the only success path; any break skips the
    // constructor and falls through to the exception.
    missingId: {
      id = R.id.cancel_view;
      ImageView cancelView = ViewBindings.findChildViewById(rootView, id);
      if (cancelView == null) {
        break missingId;
      }

      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.meeting_id_view;
      ChimeInfoView meetingIdView = ViewBindings.findChildViewById(rootView, id);
      if (meetingIdView == null) {
        break missingId;
      }

      id = R.id.password_view;
      ChimeInfoView passwordView = ViewBindings.findChildViewById(rootView, id);
      if (passwordView == null) {
        break missingId;
      }

      // Lookups run in field order, so if several views are absent only the first is reported;
      // with both password_view and pstn_pin_view missing, the message names password_view.
      id = R.id.pstn_pin_view;
      ChimeInfoView pstnPinView = ViewBindings.findChildViewById(rootView, id);
      if (pstnPinView == null) {
        break missingId;
      }

      id = R.id.pstn_password_view;
      ChimeInfoView pstnPasswordView = ViewBindings.findChildViewById(rootView, id);
      if (pstnPasswordView == null) {
        break missingId;
      }

      id = R.id.pstn_numbers_layout;
      LinearLayout pstnNumbersLayout = ViewBindings.findChildViewById(rootView, id);
      if (pstnNumbersLayout == null) {
        break missingId;
      }

      id = R.id.pstn_numbers_view;
      RecyclerView pstnNumbersView = ViewBindings.findChildViewById(rootView, id);
      if (pstnNumbersView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, which is the type getRoot returns.
      return new ChimeMeetingInfoBinding((LinearLayout) rootView, cancelView, nameView, meetingIdView, passwordView, pstnPinView, pstnPasswordView, pstnNumbersLayout, pstnNumbersView);
    }
    // getResourceName turns the numeric ID into its package:type/name form, so the message names
    // the view instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
