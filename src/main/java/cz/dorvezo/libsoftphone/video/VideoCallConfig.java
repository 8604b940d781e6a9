/*
 * Holds the camera and encoder parameters for a call, with defaults used until the fields are set.
 * The copy constructor makes a new VideoSize, so the copy can be resized without changing the
 * source. equals, hashCode and toString all use the size's orientation-independent values, so a
 * 640x480 config and a 480x640 config are equal and print the same dimensions.
 */
package cz.dorvezo.libsoftphone.video;

import android.media.MediaFormat;

import cz.dorvezo.ali.JNI;

/**
 * This holds parameters that can be applied to a current call
 */
public class VideoCallConfig {
    @JNI public VideoSize size = new VideoSize(640, 480);
    @JNI public int preferredFps = 15;
    @JNI public int minBitrate = 0;
    /**
     * Defaults to 1 * 1024 * 1024 = 1048576.
     */
    @JNI public int maxBitrate = 1 * 1024 * 1024;
    @JNI public String cameraId = "";
    @JNI public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

    @JNI
    public VideoCallConfig() {}

    public VideoCallConfig(VideoCallConfig copy) {
        // VideoSize can be changed through set and fixToActual, so it gets its own instance; the
        // strings are immutable and can be shared.
        this.size = new VideoSize(copy.size);
        this.preferredFps = copy.preferredFps;
        this.minBitrate = copy.minBitrate;
        this.maxBitrate = copy.maxBitrate;
        this.cameraId = copy.cameraId;
        this.mimeType = copy.mimeType;
    }

    @Override
    @JNI
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoCallConfig that = (VideoCallConfig) o;

        if (preferredFps != that.preferredFps) return false;
        if (minBitrate != that.minBitrate) return false;
        if (maxBitrate != that.maxBitrate) return false;
        // VideoSize.equals compares only the shorter and the longer side, so configs whose width
        // and height are swapped still match here.
        if (!size.equals(that.size)) return false;
        if (!cameraId.equals(that.cameraId)) return false;
        return mimeType.equals(that.mimeType);
    }

    @Override
    @JNI
    public int hashCode() {
        // Uses the same fields as equals, and size.hashCode is also built from the actual sides,
        // so equal configs always produce equal hashes.
        int result = size.hashCode();
        result = 31 * result + preferredFps;
        result = 31 * result + minBitrate;
        result = 31 * result + maxBitrate;
        result = 31 * result + cameraId.hashCode();
        result = 31 * result + mimeType.hashCode();
        return result;
    }

    /**
     * Returns the shorter side, e.g. 480 for the default 640x480, whichever order the size was
     * stored in.
     */
    public int getWidth() {
        return size.getActualWidth();
    }

    public int getHeight() {
        return size.getActualHeight();
    }

    @Override
    @JNI
    public String toString() {
        return "VideoCallConfig{"
                + "preferredWidth="
                + size.getActualWidth()
                + ", preferredHeight="
                + size.getActualHeight()
                + ", preferredFps="
                + preferredFps
                + ", minBitrate="
                + minBitrate
                + ", maxBitrate="
                + maxBitrate
                + ", cameraId='"
                + cameraId
                + '\''
                + ", mimeType='"
                + mimeType
                + '\''
                + '}';
    }
}
