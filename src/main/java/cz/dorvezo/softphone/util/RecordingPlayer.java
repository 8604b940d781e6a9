package cz.dorvezo.softphone.util;

import android.media.MediaPlayer;

import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * Plays the app's recordings (call recordings, voice messages), one at a time.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class RecordingPlayer extends ApplicationServices.ServiceImpl implements ApplicationServices.Service {
    private MediaPlayer mPlayer;

    /**
     * Stops the recording that plays.
     *
     * @param keepPlayer keep the player ready to play the recording again, else let it go
     */
    public void stop(boolean keepPlayer) {
        if (mPlayer == null) {
            return;
        }
        // A stopped MediaPlayer must be prepared again before it can play.
        mPlayer.stop();
        if (!keepPlayer) {
            mPlayer.release();
            // null marks that no player is held, so a later stop() returns at once.
            mPlayer = null;
        }
    }
}
