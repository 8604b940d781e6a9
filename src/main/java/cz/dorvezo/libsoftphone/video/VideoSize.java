/*
 * Stores a width and a height but compares them as an unordered pair. The actual width is the
 * smaller side and the actual height the larger, and equals and hashCode use only these, so
 * 640x480 equals 480x640. The plain getters return the values as stored. fixToActual rewrites the
 * stored fields so they match the actual order.
 */
package cz.dorvezo.libsoftphone.video;

import cz.dorvezo.ali.JNI;

public class VideoSize {
    @JNI private int mWidth = 0;
    @JNI private int mHeight = 0;

    @JNI
    public VideoSize() {}

    public VideoSize(VideoSize copy) {
        mWidth = copy.mWidth;
        mHeight = copy.mHeight;
    }

    public VideoSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void set(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getActualWidth() {
        return Math.min(mWidth, mHeight);
    }

    public int getActualHeight() {
        return Math.max(mWidth, mHeight);
    }

    @Override
    @JNI
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoSize that = (VideoSize) o;

        if (getActualWidth() != that.getActualWidth()) return false;
        return getActualHeight() == that.getActualHeight();
    }

    @Override
    @JNI
    public int hashCode() {
        int result = getActualWidth();
        result = 31 * result + getActualHeight();
        return result;
    }

    /**
     * Swaps only when the width is larger, e.g. 640x480 becomes 480x640; equal or already ordered
     * sides are left unchanged.
     */
    public void fixToActual() {
        int first = mWidth;
        int second = mHeight;
        if (first > second) {
            mHeight = first;
            mWidth = second;
        }
    }
}
