package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * The default picture of a person: the initials of the name on a colour picked from a key.
 */
public class AvatarDrawable extends Drawable {
	private static final int[] COLORS = {
			0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF3949AB, 0xFF6D4C41
	};

	private final String mInitials;
	private final boolean mRound;
	private final Paint mBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @return a round picture of the bitmap (its middle, scaled to the bounds)
	 */
	public static AvatarDrawable getDrawableFromBitmap(Bitmap bitmap) {
		// The picture has no initials and no text size. The shader from the bitmap replaces the
		// colour, and opaque black keeps the shader at full alpha.
		final AvatarDrawable drawable = new AvatarDrawable("", Color.BLACK, 0, true);
		drawable.mPicture = bitmap;
		drawable.mBackground.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		return drawable;
	}

	/** the picture drawn in place of the initials, if any */
	private Bitmap mPicture;

	private AvatarDrawable(String initials, int color, int textSize, boolean round) {
		mInitials = initials;
		mRound = round;
		mBackground.setColor(color);
		mText.setColor(Color.WHITE);
		mText.setTextSize(textSize);
		mText.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * @param name     whose initials show
	 * @param key      picks the colour, the same for the same key
	 * @param textSize of the initials, in pixels
	 * @param round    a circle, else a square
	 */
	public static Drawable getDefaultImage(String name, String key, int textSize, boolean round) {
		return new AvatarDrawable(getInitials(name), pickColor(key), textSize, round);
	}

	private static int pickColor(String key) {
		// floorMod keeps the index in range for negative hash codes: a hash of -3 with 8 colours
		// gives 5, where % would give -3. A null key always takes the first colour.
		return COLORS[Math.floorMod(key == null ? 0 : key.hashCode(), COLORS.length)];
	}

	/**
	 * @return the colour of the party's default picture (keyed by its address)
	 */
	public static int pickColor(cz.dorvezo.libsoftphone.event.StreamParty party) {
		return pickColor(party.getCurrentTransportUri());
	}

	/**
	 * @return the round default picture of a group conversation: the initials of its name
	 */
	public static Drawable getDefaultGroupImage(String name, String key) {
		return getDefaultImage(name, key, AndroidUtil.getDimension(R.dimen.dimen_stream_icon) / 2, true);
	}

	/**
	 * @param size the width and height, in pixels
	 * @return the round default picture of a notification
	 */
	public static Bitmap getDefaultNotificationBitmap(String name, String key, int size) {
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Drawable drawable = getDefaultImage(name, key, size / 2, true);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * @return the drawable drawn at its intrinsic size (1 pixel when it has none)
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// This is the drawable's own bitmap, not a new one, so the drawable's bounds, tint and
		// alpha do not apply to it.
		if (drawable instanceof android.graphics.drawable.BitmapDrawable)
			return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
		// A drawable with no intrinsic size reports -1, and createBitmap rejects a width or height
		// below 1.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * @return the drawable drawn at the size
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// Widths or heights below 1 are raised to 1, since createBitmap rejects them.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	private static String getInitials(String name) {
		final StringBuilder initials = new StringBuilder();
		if (name != null) {
			for (String part : name.trim().split("\\s+")) {
				// At most two initials, one from each of the first two words: "mary ann smith"
				// gives "MA". An empty or blank name splits to one empty part and yields no
				// initials. codePointAt keeps a character outside the basic plane whole.
				if (!part.isEmpty() && initials.length() < 2)
					initials.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
			}
		}
		return initials.toString();
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();
		if (mPicture != null) {
			// The larger scale makes the picture cover the bounds, and the centring crops the
			// overflow. A 200x100 picture in 50x50 bounds scales by 0.5 to 100x50 and shifts left
			// by 25.
			final float scale = Math.max(bounds.width() / (float) mPicture.getWidth(), bounds.height() / (float) mPicture.getHeight());
			final Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(bounds.exactCenterX() - mPicture.getWidth() * scale / 2, bounds.exactCenterY() - mPicture.getHeight() * scale / 2);
			mBackground.getShader().setLocalMatrix(matrix);
		}
		if (mRound)
			canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, mBackground);
		else
			canvas.drawRect(bounds, mBackground);
		// This is the baseline that centres the glyphs vertically. Ascent is negative and descent
		// positive, so half their sum is the offset of the glyph middle from the baseline.
		final float y = bounds.exactCenterY() - (mText.descent() + mText.ascent()) / 2;
		canvas.drawText(mInitials, bounds.exactCenterX(), y, mText);
	}

	@Override
	public void setAlpha(int alpha) {
		mBackground.setAlpha(alpha);
		mText.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mBackground.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Round shapes, the corners outside the oval and setAlpha all leave see-through pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
