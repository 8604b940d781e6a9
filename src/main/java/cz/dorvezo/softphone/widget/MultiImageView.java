package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

/**
 * The picture of a conversation: the picture of its one party, or the pictures of up to four of its parties side by
 * side in a circle.
 */
public class MultiImageView extends AppCompatImageView implements ImageLoader.DrawablesLoadListener {
    private static final int MAX_PICTURES = 4;

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDrawablesLoadingFinished(Drawable[] drawables) {
        // A single picture is shown as it is, without the circle crop given to combined pictures.
        if (drawables.length == 1) {
            setImageDrawable(drawables[0]);
            return;
        }
        // Pictures past the fourth are dropped; an empty array draws nothing but still sets a
        // blank circle.
        final int count = Math.min(drawables.length, MAX_PICTURES);
        final int size = AndroidUtil.getDimension(R.dimen.dimen_stream_icon);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // For example, a side of 96 gives a half of 48, so four pictures each get a 48 by 48
        // quarter.
        final int half = size / 2;
        // two pictures: the left and right halves; three: the left half and the right quarters; four: the quarters
        final Rect[] places = count == 2
                ? new Rect[]{new Rect(0, 0, half, size), new Rect(half, 0, size, size)}
                : new Rect[]{count == 3 ? new Rect(0, 0, half, size) : new Rect(0, 0, half, half), new Rect(half, 0, size, half),
                new Rect(count == 3 ? half : 0, half, count == 3 ? size : half, size), new Rect(half, half, size, size)};
        for (int i = 0; i < count; i++) {
            // Bounds scale each picture to fit its place, so pictures are stretched to that shape.
            drawables[i].setBounds(places[i]);
            drawables[i].draw(canvas);
        }
        setImageBitmap(DrawableUtil.getCircleCropBitmap(bitmap));
    }
}
