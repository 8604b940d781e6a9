/*
 * Renders the given drawable once into a bitmap of its intrinsic size and uses that bitmap as a
 * shader. Drawing then only fills the bounds with one rectangle, and the shader repeats or
 * stretches the tile. Alpha and the color filter go to that same paint.
 */
package cz.dorvezo.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Fills its bounds with a drawable repeated at its intrinsic size in the given {@link Shader.TileMode}.
 */
public class TileDrawable extends Drawable {
    private final Paint mPaint = new Paint();

    public TileDrawable(Drawable drawable, Shader.TileMode tileMode) {
        // Needs a positive intrinsic width and height; createBitmap throws for zero or less, for
        // example a plain color drawable, whose intrinsic size is -1.
        Bitmap tile = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        // Leaves the passed drawable with these tile bounds after construction.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        mPaint.setShader(new BitmapShader(tile, tileMode, tileMode));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The shader has no local matrix, so tiles are anchored at the canvas origin, not at the
        // corner of the bounds.
        canvas.drawRect(getBounds(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the tile may have transparent pixels and the alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
