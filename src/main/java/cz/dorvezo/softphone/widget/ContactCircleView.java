/*
 * Draws a contact picture as a circle, with an optional presence dot at the upper outer corner and
 * an optional smart-contact badge at the lower one. Drawing goes into an offscreen ARGB bitmap
 * that is installed as this ImageView's image; onDraw clears and repaints it before the ImageView
 * draws it. setBitmap, setIconDrawable and onSizeChanged all lead into setup. setup waits until
 * the view is constructed and has a nonzero size, then computes the geometry, shader and status
 * placement. Each badge sits in a transparent ring punched out of the picture with a CLEAR paint.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

public class ContactCircleView extends AppCompatImageView {
    /**
     * Fractions of the view width and picture radius that size the layout. The IN_CALL variants
     * push the status dot a little further out, with a narrower cutout, while ringing or
     * established.
     */
    private final static float ICON_CIRCLE_SIZE_MULTIPLIER = 0.9f;
    private final static float STATUS_DISTANCE_MULTIPLIER = 1.05f;
    private final static float STATUS_DISTANCE_MULTIPLIER_IN_CALL = 1.10f;
    private final static float STATUS_RADIUS_RATIO = 0.2f;
    private final static float CUTOUT_RADIUS_RATIO = 0.3f;
    private final static float CUTOUT_RADIUS_RATIO_IN_CALL = 0.274f;

    /**
     * Scratch rectangle shared by all instances for placing the small icons.
     */
    private final static Rect sRect = new Rect();

    private Bitmap mBitmap;
    private final RectF mDrawableRect = new RectF();
    private BitmapShader mBitmapShader;
    private final Matrix mShaderMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint();
    private final Paint mHolePaint = new Paint();
    private final Paint mStatusPaint = new Paint();
    private int mBitmapRadius;
    private int mStatusCenterX;
    private int mStatusCenterY;
    private int mStatusCenterBottomY;
    private int mCircleCenterX;
    private int mCircleCenterY;
    private int mStatusRadius;
    private int mCutoutRadius;
    private BusyLampField.State mStatus = BusyLampField.State.Unknown;
    private Bitmap mBgBitmap;
    /**
     * Canvas over mBgBitmap; while it is null, onDraw paints nothing of its own.
     */
    private Canvas mCanvas;
    /**
     * Set when the bitmap or size changed, so setup rebuilds the shader and, if needed, the
     * offscreen bitmap.
     */
    private boolean mBitmapUpdated;
    private boolean mSetupPending;
    /**
     * False until a constructor body runs; setup calls made before that are remembered in
     * mSetupPending and replayed.
     */
    private boolean mReady;
    private boolean mIsSmartContact;

    /**
     * Loaded once and shared by all instances. The smart icon stays null if the theme has none,
     * and setup retries loading it each time it runs.
     */
    private static Bitmap sSmartIcon;
    private static Bitmap sPhoneIcon;

    public ContactCircleView(Context context) {
        super(context);
        mReady = true;
        if (mSetupPending) {
            setup();
        }
    }

    public ContactCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mReady = true;
        if (mSetupPending) {
            setup();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvas != null) {
            // Clearing to transparent first drops the previous frame, including any old badges,
            // before repainting.
            mBgBitmap.eraseColor(0);
            mCanvas.drawCircle(mCircleCenterX, mCircleCenterY, mBitmapRadius, mBitmapPaint);
            if (mIsSmartContact) {
                drawSmartContact();
            }
            // States with no known presence get neither a dot nor a cutout.
            if (mStatus != BusyLampField.State.Unknown &&
                    mStatus != BusyLampField.State.WaitingForFirstStatusUpdate &&
                    mStatus != BusyLampField.State.NotFound) {
                drawStatus();
            }
        }
        super.onDraw(canvas);
    }

    public void setIconDrawable(Drawable drawable) {
        final int size = QuickDialUtil.getIconSize();
        setBitmap(AvatarDrawable.drawableToBitmap(drawable, size, size));
    }

    private void drawSmartContact() {
        // The erased hole is 1.2 times the cutout radius and the badge 1.3 times the status
        // radius. At width 100 that is 15.6 against 11.7 px, leaving a transparent ring about 4 px
        // wide.
        final float tapholeRadius = mCutoutRadius * 1.2f;
        final float squircleRadius = mStatusRadius * 1.3f;
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterBottomY, tapholeRadius, mHolePaint);
        mStatusPaint.setColor(Theme.getColorInt("@contact_smart"));
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterBottomY, squircleRadius, mStatusPaint);
        if (sSmartIcon != null) {
            // The icon half-size is a quarter of the inscribed square's half side: radius 45 gives
            // (int)(45/√2) = 31, then 31/4 = 7, a 14 px square.
            final int radius = (int) (mBitmapRadius / Math.sqrt(2)) / 4;
            sRect.set(mStatusCenterX - radius, mStatusCenterBottomY - radius,
                    mStatusCenterX + radius, mStatusCenterBottomY + radius);
            mCanvas.drawBitmap(sSmartIcon, null, sRect, null);
        }
    }

    private void drawStatus() {
        final float tapholeRadius = mCutoutRadius * 1.2f;
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, tapholeRadius, mHolePaint);
        mStatusPaint.setColor(getStatusColor());
        final float squircleRadius = mStatusRadius * 1.3f;
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, squircleRadius, mStatusPaint);
        // Only the call states get the phone glyph; the other states show a plain coloured dot.
        if (mStatus == BusyLampField.State.Established || mStatus == BusyLampField.State.Ringing) {
            final int radius = (int) (mBitmapRadius / Math.sqrt(2)) / 4;
            sRect.set(mStatusCenterX - radius, mStatusCenterY - radius,
                    mStatusCenterX + radius, mStatusCenterY + radius);
            mCanvas.drawBitmap(sPhoneIcon, null, sRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // fit this size
        mBitmapUpdated = true;
        setup();
    }

    /**
     * Sets the bitmap representing the contact
     */
    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the previous picture stays.
        if (bitmap == null) {
            return;
        }
        mBitmap = bitmap;
        mBitmapUpdated = true;
        setup();
    }

    private void setup() {
        // Before construction finishes, or before layout gives a size, the request is only
        // recorded; the constructor or onSizeChanged runs it later.
        if (!mReady || getWidth() == 0 || getHeight() == 0) {
            mSetupPending = true;
            return;
        }
        // Without a picture nothing can be drawn, so the pending request is dropped.
        if (mBitmap == null) {
            mSetupPending = false;
            return;
        }

        mCircleCenterX = getWidth() / 2;
        mCircleCenterY = getWidth() / 2;
        // The radius is 0.9 of half the width, so 45 px for a 100 px view.
        mBitmapRadius = (int) (getWidth() * ICON_CIRCLE_SIZE_MULTIPLIER / 2f);

        if (mBitmapUpdated) {
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapPaint.setAntiAlias(true);
            mBitmapPaint.setShader(mBitmapShader);

            mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mHolePaint.setAntiAlias(true);

            // The offscreen bitmap and canvas are replaced only when missing or when the view size
            // differs. The new bitmap becomes the image that super.onDraw shows.
            if (mBgBitmap == null || mCanvas == null ||
                    mBgBitmap.getWidth() != getWidth() ||
                    mBgBitmap.getHeight() != getHeight()) {
                mBgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBgBitmap);
                setImageBitmap(mBgBitmap);
            }
        }

        if (sSmartIcon == null) {
            final Drawable drawable = Theme.getDrawable("@contact_smart_icon");
            if (drawable != null) {
                sSmartIcon = AvatarDrawable.drawableToBitmap(drawable);
            }
        }
        if (sPhoneIcon == null) {
            final Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_phone_material_white);
            sPhoneIcon = AvatarDrawable.drawableToBitmap(drawable);
        }

        // The shader matrix covers the whole view rect, not just the circle, so the circle shows
        // the centre of the scaled picture.
        mDrawableRect.set(0, 0, getWidth(), getHeight());
        updateShaderMatrix();
        updateStatusPlacement();
        invalidate();

        // The flags are cleared only after a complete setup, so a deferred call still rebuilds the
        // shader when it finally runs.
        mSetupPending = false;
        mBitmapUpdated = false;
    }

    /**
     * Both helpers switch to the IN_CALL constants only for Established and Ringing, the states
     * that also show the phone glyph.
     */
    private float getBubbleDistanceMultiplier() {
        return (mStatus == BusyLampField.State.Established ||
                mStatus == BusyLampField.State.Ringing) ?
                STATUS_DISTANCE_MULTIPLIER_IN_CALL : STATUS_DISTANCE_MULTIPLIER;
    }

    private float getCutoutRadiusRatio() {
        return (mStatus == BusyLampField.State.Established ||
                mStatus == BusyLampField.State.Ringing) ?
                CUTOUT_RADIUS_RATIO_IN_CALL : CUTOUT_RADIUS_RATIO;
    }

    public void setStatus(BusyLampField.State state) {
        // Placement depends on status, so it is recomputed here without a full setup. Before setup
        // has run, the centre and radius are still zero.
        mStatus = state;
        updateStatusPlacement();
        invalidate();
    }

    private void updateStatusPlacement() {
        final float bubbleMultiplier = getBubbleDistanceMultiplier();
        final float cutoutRatio = getCutoutRadiusRatio();
        // The dot sits on the 45° diagonal at the multiplier times the radius. For radius 45 and
        // 1.05, 45*1.05/√2 ≈ 33, giving centre (83, 17) in a 100 px view, or x 17 when layout is
        // right-to-left. The smart badge uses the same x, with y mirrored below the centre.
        mStatusCenterX = mCircleCenterX +
                (ViewUtil.API.isRtl() ? -1 : 1) * (int) (mBitmapRadius * bubbleMultiplier / Math.sqrt(2));
        mStatusCenterY = mCircleCenterY -
                (int) (mBitmapRadius * bubbleMultiplier / Math.sqrt(2));
        mStatusCenterBottomY = mCircleCenterY +
                (int) (mBitmapRadius * bubbleMultiplier / Math.sqrt(2));
        mStatusRadius = (int) (mBitmapRadius * STATUS_RADIUS_RATIO);
        mCutoutRadius = (int) (mBitmapRadius * cutoutRatio);
    }

    private void updateShaderMatrix() {
        if (mBitmap == null) {
            return;
        }

        final float scale;
        float dx = 0, dy = 0;

        mShaderMatrix.set(null);

        // This is a centre-crop that compares aspect ratios by cross-multiplying. A picture wider
        // than the view is scaled to the view height and shifted left by half the excess. A
        // 200x100 picture in a 100x100 view gets scale 1 and dx -50, so its middle 100 px show.
        if (mBitmap.getWidth() * mDrawableRect.height() > mDrawableRect.width() * mBitmap.getHeight()) {
            scale = mDrawableRect.height() / mBitmap.getHeight();
            dx = (mDrawableRect.width() - mBitmap.getWidth() * scale) * 0.5f;
        } else {
            scale = mDrawableRect.width() / mBitmap.getWidth();
            dy = (mDrawableRect.height() - mBitmap.getHeight() * scale) * 0.5f;
        }

        mShaderMatrix.setScale(scale, scale);
        // The offsets are rounded to whole pixels before translating.
        mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

    private int getStatusColor() {
        switch (mStatus) {
            case Idle:
                return Theme.getColorInt("@busy_lamp_available");
            case Ringing:
                return Theme.getColorInt("@busy_lamp_ringing");
            case Established:
                return Theme.getColorInt("@busy_lamp_busy");
            case Error:
                return Theme.getColorInt("@busy_lamp_error");
            default:
                // Any other state gets colour 0, which is fully transparent, so only the erased
                // hole shows.
                return 0;
        }
    }

    public void setSmartContact(boolean smartContact) {
        // Takes effect on the next draw; no redraw is requested here.
        mIsSmartContact = smartContact;
    }
}
