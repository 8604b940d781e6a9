/*
 * Pinch-zooms the image. Every touch goes to a scale detector, each step is clamped so the total
 * zoom stays within the limits, and applyZoom applies it about the fingers' focus. Both limits
 * start at 1, so nothing zooms until they are set, and a total of exactly 1 returns the image to
 * FIT_CENTER.
 */
package cz.dorvezo.softphone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user zooms with two fingers, between the least and the most zoom, about the fingers' focus.
 */
public class CropableImageView extends AppCompatImageView {
    private final ScaleGestureDetector mScaleDetector;
    private final Matrix mZoom = new Matrix();
    private float mMinZoom = 1f;
    private float mMaxZoom = 1f;
    private float mCurrentZoom = 1f;

    public CropableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp acts on the total zoom: at a total of 2, with a gesture factor of 3
                // and a max of 4, zoom becomes 4 and factor becomes 2.
                final float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mCurrentZoom * detector.getScaleFactor()));
                final float factor = zoom / mCurrentZoom;
                mCurrentZoom = zoom;
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return true;
    }

    private void applyZoom() {
        if (mCurrentZoom == 1f) {
            mZoom.reset();
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        // The matrix is copied before switching to MATRIX, so the first step starts from the
        // fitted placement; mZoom is reset afterwards so each step is applied only once.
        final Matrix matrix = new Matrix(getImageMatrix());
        if (getScaleType() != ScaleType.MATRIX) {
            setScaleType(ScaleType.MATRIX);
        }
        matrix.postConcat(mZoom);
        mZoom.reset();
        setImageMatrix(matrix);
    }
}
