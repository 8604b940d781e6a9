/*
 * Binds the active speaker layout, which pairs an attendee area with a content area. The attendee
 * area is a RelativeLayout, a video stream view and a name label; the content area is a
 * FrameLayout and a second video stream view. The layout is merged into a caller's parent: inflate
 * attaches its views to that parent and hands the parent to bind. bind resolves all five children
 * in a fixed order and throws on the first one missing, and getRoot yields the parent.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.data.VideoStreamView;

public final class ChimeActiveSpeakerViewLayoutBinding implements ViewBinding {
  /**
   * Holds the view handed to bind; when the binding comes from inflate, that is the caller's
   * parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RelativeLayout activeSpeakerAttendeeView;

  @NonNull
  public final FrameLayout activeSpeakerContentView;

  @NonNull
  public final VideoStreamView activeSpeakerVideoAttendeeView;

  @NonNull
  public final VideoStreamView activeSpeakerVideoContentView;

  @NonNull
  public final TextView speakerNameAttendeeView;

  private ChimeActiveSpeakerViewLayoutBinding(@NonNull View rootView,
      @NonNull RelativeLayout activeSpeakerAttendeeView,
      @NonNull FrameLayout activeSpeakerContentView,
      @NonNull VideoStreamView activeSpeakerVideoAttendeeView,
      @NonNull VideoStreamView activeSpeakerVideoContentView,
      @NonNull TextView speakerNameAttendeeView) {
    this.rootView = rootView;
    this.activeSpeakerAttendeeView = activeSpeakerAttendeeView;
    this.activeSpeakerContentView = activeSpeakerContentView;
    this.activeSpeakerVideoAttendeeView = activeSpeakerVideoAttendeeView;
    this.activeSpeakerVideoContentView = activeSpeakerVideoContentView;
    this.speakerNameAttendeeView = speakerNameAttendeeView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeActiveSpeakerViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent and returns it, so its result is not kept and
    // parent is bound instead.
    inflater.inflate(R.layout.chime_active_speaker_view_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static ChimeActiveSpeakerViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that was not
    // found. The five lookups run in field order and stop at the first miss.
    missingId: {
      id = R.id.active_speaker_attendee_view;
      RelativeLayout activeSpeakerAttendeeView = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeakerAttendeeView == null) {
        break missingId;
      }

      id = R.id.active_speaker_content_view;
      FrameLayout activeSpeakerContentView = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeakerContentView == null) {
        break missingId;
      }

      id = R.id.active_speaker_video_attendee_view;
      // findChildViewById is generic, so a view of another type under this id raises
      // ClassCastException at the assignment rather than a missing-view error.
      VideoStreamView activeSpeakerVideoAttendeeView = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeakerVideoAttendeeView == null) {
        break missingId;
      }

      id = R.id.active_speaker_video_content_view;
      VideoStreamView activeSpeakerVideoContentView = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeakerVideoContentView == null) {
        break missingId;
      }

      id = R.id.speaker_name_attendee_view;
      TextView speakerNameAttendeeView = ViewBindings.findChildViewById(rootView, id);
      if (speakerNameAttendeeView == null) {
        break missingId;
      }

      return new ChimeActiveSpeakerViewLayoutBinding(rootView, activeSpeakerAttendeeView,
          activeSpeakerContentView, activeSpeakerVideoAttendeeView, activeSpeakerVideoContentView,
          speakerNameAttendeeView);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
