/*
 * Binds the chime_meeting_bottom_controls layout: four MaterialButton views and one
 * FloatingActionButton from the Material components library, held with the LinearLayout root in
 * public final fields. inflate builds the tree and calls bind, which resolves the five views by id
 * and throws naming the first one it cannot find.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.gui.softphone.R;

public final class ChimeMeetingBottomControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * micButton, videoButton, recordButton and moreButton share one type, so only the ids in bind
   * decide which button each field receives.
   */
  @NonNull
  public final MaterialButton micButton;

  @NonNull
  public final MaterialButton videoButton;

  @NonNull
  public final MaterialButton recordButton;

  @NonNull
  public final MaterialButton moreButton;

  @NonNull
  public final FloatingActionButton endMeetingButton;

  private ChimeMeetingBottomControlsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton micButton, @NonNull MaterialButton videoButton, @NonNull MaterialButton recordButton, @NonNull MaterialButton moreButton, @NonNull FloatingActionButton endMeetingButton) {
    this.rootView = rootView;
    this.micButton = micButton;
    this.videoButton = videoButton;
    this.recordButton = recordButton;
    this.moreButton = moreButton;
    this.endMeetingButton = endMeetingButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeMeetingBottomControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeMeetingBottomControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_meeting_bottom_controls, parent, false);
    // Attaching is done here rather than by the inflater so the returned view stays this layout's
    // root; a null parent with attachToParent true throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeMeetingBottomControlsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run mic_button first and end_meeting_button last; a break leaves id on the failing
    // one, e.g. record_button when only that view is absent.
    missingId: {
      id = R.id.mic_button;
      MaterialButton micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.video_button;
      MaterialButton videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      id = R.id.record_button;
      MaterialButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.more_button;
      MaterialButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.end_meeting_button;
      // Cast to FloatingActionButton at this assignment, so a MaterialButton placed under
      // end_meeting_button would throw ClassCastException.
      FloatingActionButton endMeetingButton = ViewBindings.findChildViewById(rootView, id);
      if (endMeetingButton == null) {
        break missingId;
      }

      return new ChimeMeetingBottomControlsBinding((LinearLayout) rootView, micButton, videoButton, recordButton, moreButton, endMeetingButton);
    }
    // The message combines the fixed prefix with the resource name of id, in package:id/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
