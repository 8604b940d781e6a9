package cz.dorvezo.softphone.service;

import android.view.View;

import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;

/**
 * The in-call overlay showing the other party's video.
 */
public class VideoService extends InCallOverlayService {

    @Override
    protected View getView() {
        // The view is built on the service's context.
        return new IncomingVideoCallView(this);
    }
}
