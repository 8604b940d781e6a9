/*
 * Inflates a layout holding an incoming and an outgoing video view and registers them with
 * VideoInstance as incoming and outgoing previews as soon as the view is built. destroy() removes
 * the same two registrations and pairs with the constructor. setOutgoingViewVisibility toggles
 * only the outgoing view.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.VideoInstance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

public class VideoView extends LinearLayout {

  private final IncomingVideoCallView mIncomingVideoCallView;
  public OutgoingVideoCallView mOutgoingVideoCallView;

  public VideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.video_screen_bg, this);

    mIncomingVideoCallView = (IncomingVideoCallView)findViewById(R.id.incoming_video_view);
    mOutgoingVideoCallView = (OutgoingVideoCallView)findViewById(R.id.outgoing_video_view);

    VideoInstance.addIncomingPreview(mIncomingVideoCallView);
    VideoInstance.addOutgoingPreview(mOutgoingVideoCallView);

  }

  public void setIncomingCall(CallEvent incomingCall) {

  }

  /**
   * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
   */
  public void setOutgoingViewVisibility(int visibility) {
    mOutgoingVideoCallView.setVisibility(visibility);
  }

  public void destroy() {
    VideoInstance.removeIncomingPreview(mIncomingVideoCallView);
    VideoInstance.removeOutgoingPreview(mOutgoingVideoCallView);
  }
}
