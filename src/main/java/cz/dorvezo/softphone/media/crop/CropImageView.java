/*
 * Shows a bitmap under a square crop frame and lets the user pan, pinch-zoom, rotate and drag the
 * frame's corners to choose a region, which getResult then cuts out. mImageMatrix maps bitmap
 * pixels to view coordinates, and every gesture edits it with post-operations. mCropRect holds the
 * live frame in view coordinates and mOriginalCropRect holds its resting size, which the image is
 * kept covering. Both matrices are built lazily on the first onDraw after initialize or reset, so
 * touches before that draw are dropped. When the finger lifts after a corner drag, the shrunken
 * frame becomes an image zoom and the frame snaps back to its resting size.
 */
package cz.dorvezo.softphone.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

public class CropImageView extends View {
    private static final Log LOG = new Log(CropImageView.class);

    /**
     * Both sides use the same value, so the frame starts square. initCropMatrix rescales it to fit
     * the view, so this value fixes the frame's shape rather than its on-screen size.
     */
    private static final int CROP_OUTPUT_X = Units.dp(100);
    private static final int CROP_OUTPUT_Y = Units.dp(100);

    /**
     * Corner ids returned by getCropCorner, where -1 means no corner was hit.
     */
    private static final int CORNER_TL = 0, CORNER_TR = 1, CORNER_BL = 2, CORNER_BR = 3;
    /**
     * A corner drag can shrink the frame to no less than a quarter of its resting width and
     * height. For example, a 300 px frame stops at 75 px.
     */
    private static final float MAX_CROP_RECT_ZOOM = 4;
    /**
     * Fraction of the canvas width trimmed from every side to form mViewRect. The vertical inset
     * is also based on the width.
     */
    private static final float VIEW_INSET_RATIO = 0.05f;
    private static final float CROP_SCREEN_RATIO = 0.85f;

    /**
     * One sixth of the resting frame. While dragging, an image edge may sit this far inside the
     * frame, and fixTranslation closes the gap when the finger lifts. For example, a 300 px frame
     * gives 50 px of slack.
     */
    private static final float TRANSLATE_TOLERANCE = 0.16666667f;

    /**
     * MOVE pans the image, CORNER resizes the frame and ZOOM pinches. Any state other than NONE
     * also draws the thirds grid.
     */
    private enum Mode {
        NONE, MOVE, CORNER, ZOOM
    }

    private Mode mState = Mode.NONE;
    private int mIndicatorSize;

    /**
     * Rotation used whenever the image matrix is rebuilt. rotate() changes only the live matrix,
     * so reset() goes back to this angle.
     */
    private int mInitialRotation = 0;
    /**
     * mViewRect is the canvas inset by VIEW_INSET_RATIO and is the area in which the frame and
     * image are centred. mCanvasRect stores the canvas size that mViewRect was computed for.
     */
    private final RectF mViewRect = new RectF();
    private final RectF mCanvasRect = new RectF();

    private Bitmap mBitmap;
    /**
     * Bitmap bounds in pixels. mCurrentImageRect is scratch space, refreshed by mapping these
     * bounds through mImageMatrix before each use.
     */
    private final RectF mOriginalImageRect = new RectF();
    private final RectF mCurrentImageRect = new RectF();
    /**
     * mCropRect changes during corner drags. mOriginalCropRect is the resting frame. mTestCropRect
     * holds a candidate resize until it passes the size check.
     */
    private final RectF mCropRect = new RectF();
    private final RectF mOriginalCropRect = new RectF();
    private final RectF mTestCropRect = new RectF();
    private final Paint mBitmapPaint = new Paint();
    private final Paint mCropRectPaint = new Paint();
    private final Paint mShadowPaint = new Paint();
    private Drawable mCropIndicator;
    private int mRotation = 0;

    /**
     * Null until onDraw builds it, and null again after reset() or a failed build; while null,
     * onTouchEvent ignores input.
     */
    private Matrix mImageMatrix = null;
    private final Matrix mImageMatrixInverse = new Matrix();
    /**
     * Read only while placing the frame, but being non-null together with mImageMatrix marks the
     * layout as built.
     */
    private Matrix mCropMatrix = null;

    /**
     * Last touch position, used for per-event deltas in MOVE and CORNER. mCorner also tells
     * checkCropRectOutOfBounds which edges to adjust. mTouchDistance is the finger spacing when
     * the pinch began, and mScale is the part of that ratio already applied.
     */
    private float mPrevX = 0;
    private float mPrevY = 0;
    private int mCorner = CORNER_TR;
    private float mTouchDistance;
    private float mScale;

    public CropImageView(Context context) {
        super(context);
        setup();
    }

    public CropImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup();
    }

    public CropImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setup();
    }

    /**
     * Dropping both matrices makes the next onDraw rebuild the frame and the image placement from
     * scratch, which discards all pans, zooms and rotate calls.
     */
    public void reset(){
        mImageMatrix = null;
        mCropMatrix = null;
        invalidate();
    }

    /**
     * Loads the corner handle and its size, then prepares three paints: a white 6 px outline for
     * the frame and grid, a filtered bitmap paint, and translucent black for the area outside the
     * frame.
     */
    private void setup() {
        mCropIndicator = AndroidUtil.getDrawable(R.drawable.camera_crop);
        mIndicatorSize = AndroidUtil.getDimension(R.dimen.crop_indicator_size);

        mCropRectPaint.setStyle(Paint.Style.STROKE);
        mCropRectPaint.setColor(Color.WHITE);
        mCropRectPaint.setStrokeWidth(6);

        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setColor(0x88000000);
    }

    /**
     * Does not clear the matrices, so a placement built earlier stays in use unless reset() is
     * also called.
     */
    public void initialize(Bitmap bitmap, int initialRotation) {
        mBitmap = bitmap;
        mOriginalImageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mCurrentImageRect.set(mOriginalImageRect);

        mInitialRotation = initialRotation;
        mRotation = initialRotation;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Without the image matrix there is nothing to transform, so the event is consumed and
        // dropped.
        if (mImageMatrix == null || mImageMatrixInverse == null) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first finger starts a gesture. A press within mIndicatorSize of a frame
                // corner resizes the frame; anywhere else it pans the image.
                if (mState == Mode.NONE) {
                    mPrevX = event.getX();
                    mPrevY = event.getY();

                    mCorner = getCropCorner(event.getX(), event.getY());

                    if (mCorner != -1) {
                        mState = Mode.CORNER;
                    } else {
                        mState = Mode.MOVE;
                    }
                }
                break;

            // A second finger switches to pinching whatever the current mode. mScale restarts at 1
            // because no part of the pinch has been applied yet.
            case MotionEvent.ACTION_POINTER_DOWN:
                mState = Mode.ZOOM;
                mTouchDistance = getDistance(event);
                mScale = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mState == Mode.MOVE) {
                    translate(x - mPrevX, y - mPrevY);
                    mPrevX = x;
                    mPrevY = y;
                    invalidate();
                } else if (mState == Mode.ZOOM) {
                    // zoom works in steps. Dividing the total ratio since the pinch began by the
                    // part already applied gives this step's factor. For example, starting at 200
                    // px with the previous event at 250 (mScale 1.25) and now 300, diff is 1.5 and
                    // the step is 1.5/1.25 = 1.2.
                    float newDist = getDistance(event);
                    float diff = newDist / mTouchDistance;
                    float relativeDiff = diff / mScale;
                    PointF center = new PointF();
                    getEventCenter(center, event);
                    zoom(relativeDiff, center);
                    // Stored even when zoom refuses the step, so a refused step is not retried on
                    // the next event.
                    mScale = newDist / mTouchDistance;
                } else if (mState == Mode.CORNER) {
                    resizeCropRect(x - mPrevX, y - mPrevY);
                    // When the frame grows past its resting width, the image shrinks instead by
                    // resting/current width around the fixed corner. For example, a 300 px resting
                    // width with a 330 px frame gives a factor of about 0.91.
                    if (mCropRect.width() > mOriginalCropRect.width()) {
                        float cx = mCropRect.centerX();
                        float cy = mCropRect.centerY();
                        // The anchor is the corner opposite the dragged one, which resizeCropRect
                        // never moves.
                        switch (mCorner) {
                            case CORNER_BL:
                                cx = mCropRect.right;
                                cy = mCropRect.top;
                                break;
                            case CORNER_BR:
                                cx = mCropRect.left;
                                cy = mCropRect.top;
                                break;
                            case CORNER_TR:
                                cx = mCropRect.left;
                                cy = mCropRect.bottom;
                                break;
                            case CORNER_TL:
                                cx = mCropRect.right;
                                cy = mCropRect.bottom;
                                break;
                        }
                        float scale = mOriginalCropRect.width() / mCropRect.width();
                        zoom(scale, new PointF(cx, cy));
                    }
                    invalidate();
                    mPrevX = x;
                    mPrevY = y;
                }

                break;

            // Lifting one of two fingers ends the pinch. The remaining finger then does nothing,
            // because only ACTION_DOWN starts a new gesture.
            case MotionEvent.ACTION_POINTER_UP:
                mState = Mode.NONE;
                break;

            case MotionEvent.ACTION_UP:
                // fixTranslation pulls the image back to cover the frame, removing the slack that
                // translate allowed.
                if (mState == Mode.MOVE) {
                    fixTranslation();
                    invalidate();
                } else if (mState == Mode.CORNER) {
                    // A shrunken frame is turned into a zoom: the image scales by resting/current
                    // width around the frame centre, so the chosen content fills the resting
                    // frame. For example, 300/200 gives 1.5.
                    if (mCropRect.width() < mOriginalCropRect.width()) {
                        float scale = 1 / (mCropRect.width() / mOriginalCropRect.width());
                        float tx = 0;
                        float ty = 0;
                        // The shift is half the distance between the dragged edge and its resting
                        // position, with the vertical part's sign set by the corner's diagonal.
                        // translate may trim it.
                        switch (mCorner) {
                            case CORNER_BR:
                                tx = (mOriginalCropRect.right - mCropRect.right) / 2;
                                ty = tx;
                                break;
                            case CORNER_BL:
                                tx = (mOriginalCropRect.left - mCropRect.left) / 2;
                                ty = -tx;
                                break;
                            case CORNER_TR:
                                tx = (mOriginalCropRect.right - mCropRect.right) / 2;
                                ty = -tx;
                                break;
                            case CORNER_TL:
                                tx = (mOriginalCropRect.left - mCropRect.left) / 2;
                                ty = tx;
                                break;
                        }
                        mImageMatrix.postScale(scale, scale, mCropRect.centerX(), mCropRect.centerY());
                        translate(tx, ty);
                    }
                    // The frame returns to its resting size, then is trimmed at the dragged corner
                    // if the image no longer reaches that corner.
                    mCropRect.set(mOriginalCropRect);
                    checkCropRectOutOfBounds();
                    invalidate();
                }
                // ACTION_UP arrives with the last finger, so the gesture always ends here.
                mState = Mode.NONE;
                break;
        }
        // Redraws after every event, including events that changed nothing.
        invalidate();

        return true;
    }

    /**
     * Checks the top or bottom edge first and the side edge only if that one fits, so at most one
     * overhang is corrected. Both edges at the grabbed corner move by the same delta, which keeps
     * the frame square.
     */
    private void checkCropRectOutOfBounds() {
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        float delta = 0;
        switch (mCorner) {
            case CORNER_TL:
                if (mCropRect.top < mCurrentImageRect.top) {
                    delta = mCurrentImageRect.top - mCropRect.top;
                } else if (mCropRect.left < mCurrentImageRect.left) {
                    delta = mCurrentImageRect.left - mCropRect.left;
                }
                mCropRect.top += delta;
                mCropRect.left += delta;
                break;
            case CORNER_TR:
                if (mCropRect.top < mCurrentImageRect.top) {
                    delta = mCurrentImageRect.top - mCropRect.top;
                } else if (mCropRect.right > mCurrentImageRect.right) {
                    delta = mCropRect.right - mCurrentImageRect.right;
                }
                mCropRect.top += delta;
                mCropRect.right -= delta;
                break;
            case CORNER_BL:
                if (mCropRect.bottom > mCurrentImageRect.bottom) {
                    delta = mCurrentImageRect.bottom - mCropRect.bottom;
                } else if (mCropRect.left < mCurrentImageRect.left) {
                    delta = mCropRect.left - mCurrentImageRect.left;
                }
                mCropRect.bottom += delta;
                mCropRect.left -= delta;
                break;
            case CORNER_BR:
                if (mCropRect.bottom > mCurrentImageRect.bottom) {
                    delta = mCurrentImageRect.bottom - mCropRect.bottom;
                } else if (mCropRect.right > mCurrentImageRect.right) {
                    delta = mCurrentImageRect.right - mCropRect.right;
                }
                mCropRect.bottom += delta;
                mCropRect.right += delta;
                break;
        }
    }

    /**
     * A zoom-out is refused once the image already matches the frame on either axis. Otherwise the
     * scale is applied, and a zoom-out that leaves the image smaller than the frame is scaled back
     * up. Then the image is shifted to cover the resting frame.
     */
    private void zoom(float deltaScale, PointF anchor) {
        Matrix test = new Matrix();
        float[] testVals = new float[9];
        mImageMatrix.getValues(testVals);

        test.set(mImageMatrix);
        test.postScale(deltaScale, deltaScale, anchor.x, anchor.y);

        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);

        // Do not scale further
        if (deltaScale < 1) {
            // Both sides are rounded up, so fractional sizes compare as equal. For example, 299.6
            // and 299.9 both become 300, which counts as touching.
            if (Math.ceil(mCurrentImageRect.height()) == Math.ceil(mOriginalCropRect.height())
                    || Math.ceil(mCurrentImageRect.width()) == Math.ceil(mOriginalCropRect.width())) {
                return;
            }
        }

        mImageMatrix.postScale(deltaScale, deltaScale, anchor.x, anchor.y);
        mCurrentImageRect.set(mOriginalImageRect);

        mImageMatrix.mapRect(mCurrentImageRect);

        float dx = 0, dy = 0;

        if (deltaScale < 1) {
            // The larger of the two factors restores the axis that fell short. For example, an
            // image 240 tall against a 300 px frame gives sy = 1.25. Scaling without a pivot works
            // about the view origin, which moves the image, and the translation below corrects
            // that.
            float sy = mCurrentImageRect.height() < mOriginalCropRect.height() ? mOriginalCropRect.height() / mCurrentImageRect.height() : 1;
            float sx = mCurrentImageRect.width() < mOriginalCropRect.width() ? mOriginalCropRect.width() / mCurrentImageRect.width() : 1;
            float scale = Math.max(sx, sy);
            if (scale != 1) {
                mImageMatrix.postScale(scale, scale);
                mCurrentImageRect.set(mOriginalImageRect);
                mImageMatrix.mapRect(mCurrentImageRect);
            }
        }

        // keep the crop area covered by the image
        if (mCurrentImageRect.left > mOriginalCropRect.left) {
            dx = mOriginalCropRect.left - mCurrentImageRect.left;
        } else if (mCurrentImageRect.right < mOriginalCropRect.right) {
            dx = mOriginalCropRect.right - mCurrentImageRect.right;
        }
        if (mCurrentImageRect.top > mOriginalCropRect.top) {
            dy = mOriginalCropRect.top - mCurrentImageRect.top;
        } else if (mCurrentImageRect.bottom < mOriginalCropRect.bottom) {
            dy = mOriginalCropRect.bottom - mCurrentImageRect.bottom;
        }

        if (dx != 0 || dy != 0) {
            mImageMatrix.postTranslate(dx, dy);
        }
    }

    // Moves the image by checking if the move is within valid range
    private void translate(float dx, float dy) {
        // dx is clamped so the image's left edge cannot pass frame.left + tolX, and its right edge
        // cannot pass frame.right − tolX. For example, with the frame's left at 100, tolX 50, the
        // image's left at 130 and dx 40, the edge would reach 170, so dx becomes 20 and the edge
        // lands at 150.
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        final float tolX = mOriginalCropRect.width() * TRANSLATE_TOLERANCE;
        final float tolY = mOriginalCropRect.height() * TRANSLATE_TOLERANCE;

        if (mCurrentImageRect.left + dx > mOriginalCropRect.left + tolX) {
            // An edge already at the limit, after rounding the limit up (or down on the right and
            // bottom), gets no movement at all.
            if (mCurrentImageRect.left >= Math.ceil(mOriginalCropRect.left + tolX)) {
                dx = 0;
            } else {
                dx = mOriginalCropRect.left + tolX - mCurrentImageRect.left;
            }
        } else if (mCurrentImageRect.right + dx < mOriginalCropRect.right - tolX) {
            if (mCurrentImageRect.right >= Math.floor(mOriginalCropRect.right - tolX)) {
                dx = 0;
            } else {
                dx = (mOriginalCropRect.right - tolX) - mCurrentImageRect.right;
            }
        }

        // The same clamp on the vertical axis, using tolY.
        if (mCurrentImageRect.top + dy > mOriginalCropRect.top + tolY) {
            if (mCurrentImageRect.top >= Math.ceil(mOriginalCropRect.top + tolY)) {
                dy = 0;
            } else {
                dy = mOriginalCropRect.top + tolY - mCurrentImageRect.top;
            }
        } else if (mCurrentImageRect.bottom + dy < mOriginalCropRect.bottom - tolY) {
            if (mCurrentImageRect.bottom >= Math.floor(mOriginalCropRect.bottom - tolY)) {
                dy = 0;
            } else {
                dy = (mOriginalCropRect.bottom - tolY) - mCurrentImageRect.bottom;
            }
        }

        mImageMatrix.postTranslate(dx, dy);
    }

    /**
     * Unlike zoom, this checks against the live frame and only translates. If both opposite edges
     * on an axis are inside the frame, only the left or top edge is corrected.
     */
    private void fixTranslation(){
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        float dx = 0;
        float dy = 0;
        if (mCurrentImageRect.left > mCropRect.left) {
            dx = mCropRect.left - mCurrentImageRect.left;
        } else if (mCurrentImageRect.right < mCropRect.right) {
            dx = mCropRect.right - mCurrentImageRect.right;
        }
        if (mCurrentImageRect.top > mCropRect.top) {
            dy = mCropRect.top - mCurrentImageRect.top;
        } else if (mCurrentImageRect.bottom < mCropRect.bottom) {
            dy = mCropRect.bottom - mCurrentImageRect.bottom;
        }
        mImageMatrix.postTranslate(dx, dy);
    }

    /**
     * Rotates about the frame centre, and a positive angle turns clockwise on screen. The image
     * matrix must already exist, so this can only be called after the first draw.
     */
    public void rotate(int angle) {
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        mImageMatrix.postRotate(angle, mCropRect.centerX(), mCropRect.centerY());
        mRotation += angle;
        invalidate();
    }

    /**
     * Uses pointers 0 and 1. In ZOOM at least two pointers are down, because that state is entered
     * on ACTION_POINTER_DOWN.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The midpoint between the position stored at the first finger's ACTION_DOWN and the second
     * pointer's current position.
     */
    private void getEventCenter(PointF point, MotionEvent event) {
        float x = mPrevX + event.getX(1);
        float y = mPrevY + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap == null){
            return;
        }

        // Calculate view rectangles
        if (mCanvasRect.width() != canvas.getWidth() && mCanvasRect.height() != canvas.getHeight()) {
            mCanvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            mViewRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            mViewRect.inset(canvas.getWidth() * VIEW_INSET_RATIO, canvas.getWidth() * VIEW_INSET_RATIO);
        }

        // Initialize matrices
        if (mImageMatrix == null || mCropMatrix == null) {
            // The frame starts at its output size and is mapped through the crop matrix into view
            // coordinates. The result becomes the resting frame, and the image is placed relative
            // to it.
            mCropRect.set(0, 0, CROP_OUTPUT_X, CROP_OUTPUT_Y);
            mCropMatrix = new Matrix();
            mCropMatrix.reset();
            if (!initCropMatrix(mCropMatrix, mCropRect, mViewRect)) {
                LOG.error("Failed to initialize crop matrix");
                mImageMatrix = null;
                return;
            }
            mCropMatrix.mapRect(mCropRect);
            mOriginalCropRect.set(mCropRect);
            mImageMatrix = new Matrix();
            mImageMatrix.reset();
            if (!initImageMatrix(mImageMatrix, mOriginalImageRect, mViewRect, mCropRect, mInitialRotation)) {
                LOG.error("Failed to initialize image matrix");
                mImageMatrix = null;
                return;
            }
        }

        // Draws the image, then the frame outline, then the shading outside the frame, then the
        // grid during a gesture, then the handles on top.
        canvas.drawBitmap(mBitmap, mImageMatrix, mBitmapPaint);

        canvas.drawRect(mCropRect, mCropRectPaint);

        drawShadow(canvas);

        if (mState != Mode.NONE) {
            drawGrid(canvas);
        }

        drawIndicators(canvas);
    }

    /**
     * Rotates the bitmap bounds about the origin, then shifts them by the absolute left and top so
     * they sit at the origin. The scale makes the shorter rotated side equal the crop width, so
     * the square frame is covered, and the result is centred in viewRect. For example, a 4000×3000
     * bitmap with a 300 px frame gives a scale of 0.1 and a 400×300 image. Returns the combined
     * result of the post calls.
     */
    public boolean initImageMatrix(Matrix destMatrix, RectF originalRect, RectF viewRect, RectF cropRect, int rotation) {
        RectF originalRotateRect = new RectF();

        destMatrix.setRotate(rotation);
        destMatrix.mapRect(originalRotateRect, originalRect);

        float leftDiff  = Math.abs(originalRotateRect.left);
        float topDiff  = Math.abs(originalRotateRect.top);
        float scale = Math.max(cropRect.width() / originalRotateRect.width(), cropRect.width() / originalRotateRect.height());
        float dx = viewRect.left + (viewRect.width() - (originalRotateRect.width() * scale)) * 0.5f;
        float dy = viewRect.top + (viewRect.height() - (originalRotateRect.height() * scale)) * 0.5f;

        destMatrix.setRotate(rotation);
        destMatrix.postTranslate(leftDiff, topDiff);
        boolean r1 = destMatrix.postScale(scale, scale);
        boolean r2 = destMatrix.postTranslate(dx, dy);
        return r1 && r2;
    }

    /**
     * Scales destRect to CROP_SCREEN_RATIO of the view width and centres it. The vertical offset
     * also uses the width, which assumes a square rect. For example, a 1000 px wide view gives an
     * 850 px frame.
     */
    public boolean initCropMatrix(Matrix outmatrix, RectF destRect, RectF viewRect) {
        float scale = (viewRect.width() * CROP_SCREEN_RATIO) / destRect.width();
        float dx = viewRect.left + (viewRect.width() - (destRect.width() * scale)) * 0.5f;
        float dy = viewRect.top + (viewRect.height() - (destRect.width() * scale)) * 0.5f;

        outmatrix.setScale(scale, scale);
        return outmatrix.postTranslate(dx, dy);
    }

    /**
     * Maps the frame back into bitmap pixels through the inverse matrix. The origin is rounded up
     * and the size down, so 120.4 becomes 121 and a width of 299.7 becomes 299. createBitmap then
     * applies the matrix's scale and rotation to that region. Requires a prior draw.
     */
    public Bitmap getResult() {
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        Matrix m = new Matrix();
        m.reset();
        mImageMatrix.invert(m);
        RectF mapped = new RectF(mCropRect);
        m.mapRect(mapped);

        int y = (int) Math.ceil(mapped.top);
        int x = (int) Math.ceil(mapped.left);

        int w = (int) Math.floor(mapped.width());
        int h = (int) Math.floor(mapped.height());

        // A region that would run past the right or bottom edge has its origin pulled back by the
        // overflow.
        x = (x + w) > mBitmap.getWidth() ? mBitmap.getWidth() - w : x;
        y = (y + h) > mBitmap.getHeight() ? mBitmap.getHeight() - h : y;

        return Bitmap.createBitmap(mBitmap, x, y, w, h, mImageMatrix, true);
    }

    /**
     * Four strips tile the area outside the frame without overlapping, which matters because
     * overlapping translucent strips would darken twice. They are a full-height left strip, a top
     * strip, a right strip below it, and a bottom strip under the frame.
     */
    public void drawShadow(Canvas canvas){
        canvas.drawRect(0, 0, mCropRect.left, canvas.getHeight(), mShadowPaint);

        canvas.drawRect(mCropRect.left, 0, canvas.getWidth(), mCropRect.top, mShadowPaint);

        canvas.drawRect(mCropRect.right, mCropRect.top, canvas.getWidth(), canvas.getHeight(), mShadowPaint);

        canvas.drawRect(mCropRect.left, mCropRect.bottom, mCropRect.right, canvas.getHeight(), mShadowPaint);
    }

    /**
     * Lines at one and two thirds of the frame's width and height.
     */
    public void drawGrid(Canvas canvas){
        final float h = mCropRect.height();
        final float w = mCropRect.width();

        final float x1 = mCropRect.left + w * 0.33333334f;
        final float x2 = mCropRect.left + w * 0.6666667f;

        final float y1 = mCropRect.top + h * 0.33333334f;
        final float y2 = mCropRect.top + h * 0.6666667f;

        canvas.drawLine(mCropRect.left, y1, mCropRect.right, y1, mCropRectPaint);
        canvas.drawLine(mCropRect.left, y2, mCropRect.right, y2, mCropRectPaint);

        canvas.drawLine(x1, mCropRect.top, x1, mCropRect.bottom, mCropRectPaint);
        canvas.drawLine(x2, mCropRect.top, x2, mCropRect.bottom, mCropRectPaint);
    }

    public void drawIndicators(Canvas canvas){
        drawIndicator(canvas, mCropRect.left, mCropRect.top);
        drawIndicator(canvas, mCropRect.right, mCropRect.top);
        drawIndicator(canvas, mCropRect.left, mCropRect.bottom);
        drawIndicator(canvas, mCropRect.right, mCropRect.bottom);
    }

    /**
     * Centres the handle on the corner. The coordinates are truncated to int before half the size
     * is subtracted.
     */
    public void drawIndicator(Canvas canvas, float x, float y){
        int l = (int) x - mIndicatorSize / 2;
        int t = (int) y - mIndicatorSize / 2;
        mCropIndicator.setBounds(l, t, l + mIndicatorSize, t + mIndicatorSize);
        mCropIndicator.draw(canvas);
    }

    /**
     * Each hit area is a square reaching mIndicatorSize in every direction from its corner. They
     * are tested in the order TL, BL, TR, BR, so where areas overlap on a small frame the earlier
     * corner wins.
     */
    public int getCropCorner(float x, float y) {
        RectF cornerArea = new RectF();
        cornerArea.set(mCropRect.left - mIndicatorSize, mCropRect.top - mIndicatorSize, mCropRect.left + mIndicatorSize, mCropRect.top + mIndicatorSize);
        if (cornerArea.contains(x, y)) {
            return CORNER_TL;
        }
        cornerArea.set(mCropRect.left - mIndicatorSize, mCropRect.bottom - mIndicatorSize, mCropRect.left + mIndicatorSize, mCropRect.bottom + mIndicatorSize);
        if (cornerArea.contains(x, y)) {
            return CORNER_BL;
        }
        cornerArea.set(mCropRect.right - mIndicatorSize, mCropRect.top - mIndicatorSize, mCropRect.right + mIndicatorSize, mCropRect.top + mIndicatorSize);
        if (cornerArea.contains(x, y)) {
            return CORNER_TR;
        }
        cornerArea.set(mCropRect.right - mIndicatorSize, mCropRect.bottom - mIndicatorSize, mCropRect.right + mIndicatorSize, mCropRect.bottom + mIndicatorSize);
        if (cornerArea.contains(x, y)) {
            return CORNER_BR;
        }
        return -1;
    }

    /**
     * Moves the grabbed corner along the diagonal by the larger inward component, keeping the
     * frame square with the opposite corner fixed. For example, at TL, dx 10 and dy 4 shrink the
     * frame by 10, while dx −10 and dy −4 grow it by 4.
     */
    private void resizeCropRect(float dx, float dy) {
        mTestCropRect.set(mCropRect);
        switch (mCorner) {
            case CORNER_TR:
                // For the top-right corner, inward means leftward (−dx) or downward (dy).
                float dxty = Math.max(-dx, dy);
                mTestCropRect.top += dxty;
                mTestCropRect.right -= dxty;
                break;
            case CORNER_TL:
                float dxmax = Math.max(dx, dy);
                mTestCropRect.top += dxmax;
                mTestCropRect.left += dxmax;
                break;
            case CORNER_BR:
                float dxvy = Math.max(-dx, -dy);
                mTestCropRect.bottom -= dxvy;
                mTestCropRect.right -= dxvy;
                break;
            case CORNER_BL:
                float dxy = Math.max(dx, -dy);
                mTestCropRect.bottom -= dxy;
                mTestCropRect.left += dxy;
                break;
        }
        // Steps that would go below a quarter of the resting size are dropped entirely rather than
        // clamped.
        if (mTestCropRect.width() < (mOriginalCropRect.width() / MAX_CROP_RECT_ZOOM)
                || mTestCropRect.height() < (mOriginalCropRect.height() / MAX_CROP_RECT_ZOOM)) {
            return;
        }
        mCropRect.set(mTestCropRect);
    }
}
