package cz.dorvezo.libsoftphone.video;

import android.os.Handler;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * Manager of all attachable renderer views on supplied frames. This should work in any state of
 * initialization of renderers.
 */
public class ViewsRepository {

    private static final Log LOG = new Log(MediaCodecEncoder.class);

    /**
     * Volatile because addView and removeView read it without the monitor that initialize holds
     * when setting it.
     */
    private volatile EglBase.Context mContext = null;

    private final List<SurfaceViewRenderer> mViews = Collections.synchronizedList(new ArrayList<>());
    private final List<SurfaceViewRenderer> mPendingViews = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created on the constructing thread's looper, and renderer init runs on that thread.
     * Constructing on a thread without a looper throws.
     */
    private final Handler handler = new Handler();

    /**
     * Views queued before a context existed are attached and initialized here.
     */
    public synchronized void initialize(EglBase.Context eglBaseContext) {
        mContext = eglBaseContext;
        addPendingViews();
    }

    private boolean hasInitialized() {
        return mContext != null;
    }

    private void addPendingViews() {
        synchronized (mPendingViews) {
            // Context is ready, flush what we currently have waiting
            for (SurfaceViewRenderer pendingView : mPendingViews) {
                addViewToRepository(pendingView);
            }
            mPendingViews.clear();
        }
    }

    private void addViewToRepository(SurfaceViewRenderer view) {
        // Renderer initialization itself is posted to the handler in initRenderer
        synchronized (mViews) {
            // Repeat adds are no-ops, so a renderer is never initialized twice.
            if (!mViews.contains(view)) {
                // Make sure that adding multiple times does not re-initialize renderer
                mViews.add(view);
                initRenderer(view, mContext);
            }
        }
    }

    public void addView(SurfaceViewRenderer view) {
        if (!hasInitialized()) {
            // May happen that context has not been initialized at this moment
            synchronized (mPendingViews) {
                if (!mPendingViews.contains(view)) {
                    // Avoid adding multiple times in edge cases
                    mPendingViews.add(view);
                }
            }
            return;
        }
        addViewToRepository(view);
    }

    public void removeView(SurfaceViewRenderer view) {
        // Before initialization the view is only dropped from the queue. Afterwards release is
        // called even if the view was never in the repository.
        if (!hasInitialized()) {
            synchronized (mPendingViews) {
                mPendingViews.remove(view);
            }
            return;
        }
        synchronized (mViews) {
            mViews.remove(view);
            view.release();
        }
    }

    public void onFrame(VideoFrame videoFrame) {
        // Frames are delivered under the list lock, so add, remove, clear and release wait for a
        // frame to finish.
        synchronized (mViews) {
            for (SurfaceViewRenderer renderer : mViews) {
                renderer.onFrame(videoFrame);
            }
        }
    }

    public void clearImage() {
        LOG.debug("Clear image");
        synchronized (mViews) {
            for (SurfaceViewRenderer renderer : mViews) {
                renderer.clearImage();
            }
        }
    }

    /**
     * Copies and clears under the lock, then releases on a new thread so the caller is not
     * blocked. mContext is kept, so later adds initialize immediately.
     */
    public void release() {
        LOG.debug("Releasing viewsRepository");
        List<SurfaceViewRenderer> renderers;
        synchronized (mViews) {
            // Return immediately and release later
            renderers = new ArrayList<>(mViews);
            mViews.clear();
        }
        if (!renderers.isEmpty()) {
            // Release the renderers on a separate thread
            new Thread(
                            () -> {
                                LOG.debug("Releasing %d renderers", renderers.size());
                                for (SurfaceViewRenderer renderer : renderers) {
                                    renderer.release();
                                }
                            })
                    .start();
        }
    }

    public void setMirroring(boolean mirror) {
        for (SurfaceViewRenderer renderer : mViews) {
            renderer.setMirror(mirror);
        }
    }

    /**
     * The context is captured at post time. A renderer removed before the posted task runs is
     * skipped by the contains check.
     */
    private void initRenderer(SurfaceViewRenderer renderer, EglBase.Context context) {
        // Initialize on the handler's thread
        handler.post(
                () -> {
                    synchronized (mViews) {
                        if (mViews.contains(renderer)) {
                            // Only initialize renderers still attached to the repository
                            renderer.init(context, null);
                        }
                    }
                });
    }
}
