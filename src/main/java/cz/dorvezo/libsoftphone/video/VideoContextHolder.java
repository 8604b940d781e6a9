package cz.dorvezo.libsoftphone.video;

import cz.dorvezo.ali.Log;

import org.webrtc.EglBase;

/**
 * Allows only one context being initialized at a time that is globally closed once all refs are
 * reduced to zero.
 */
public class VideoContextHolder {
    private static final Log LOG = new Log(VideoContextHolder.class);

    /**
     * Guards both mReferences and mRootContext. getRootContext relies on callers holding it.
     */
    private static final Object mLock = new Object();
    private static int mReferences = 0;
    private static EglBase mRootContext = null;

    private VideoContextHolder() {}

    public static EglBase getContext() {
        synchronized (mLock) {
            EglBase egl = getRootContext();
            mReferences++;
            return egl;
        }
    }

    /**
     * A peek may create the context without adding a reference. That context then lives until some
     * later decrementRef brings the count to zero.
     */
    public static EglBase getWeakContext() {
        synchronized (mLock) {
            // Returns without increasing refs so do not use it for longer than a few instructions
            // Consider this as a "peek"
            return getRootContext();
        }
    }

    private static EglBase getRootContext() {
        // This must be called within synchronized block!
        if (mRootContext == null) {
            mRootContext = EglBase.create();
        }
        return mRootContext;
    }

    public static void decrementRef() {
        synchronized (mLock) {
            mReferences--;
            if (mReferences <= 0) {
                if (mRootContext != null) {
                    LOG.debug("Releasing context");
                    mRootContext.release();
                    mRootContext = null;
                }
                // Extra decrements clamp the count to zero instead of going negative, so the next
                // getContext starts again at one.
                mReferences = 0;
            }
        }
    }
}
