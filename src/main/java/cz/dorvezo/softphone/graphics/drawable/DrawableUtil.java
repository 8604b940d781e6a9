package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * Helpers for drawables.
 */
public final class DrawableUtil {

	private DrawableUtil() {
	}

	/**
	 * Tints the drawable with {@code color}.
	 */
	public static void setDrawableColor(Drawable drawable, int color) {
		// mutate keeps the tint off other drawables that share the same state, such as others
		// loaded from the same resource.
		DrawableCompat.setTint(drawable.mutate(), color);
	}

	/**
	 * Makes the view's background (the view itself when it has none) see-through: {@code alpha}
	 * 0 to 255.
	 */
	public static void setButtonAlpha(android.view.View view, int alpha) {
		// mutate keeps the alpha change to this view's background.
		if (view.getBackground() != null)
			view.getBackground().mutate().setAlpha(alpha);
		else
			view.setAlpha(alpha / 255f);
	}

	/**
	 * @return the party's picture cropped to a circle, or its default picture when it has none
	 */
	public static Drawable applyAvatarFunctions(StreamParty party, Bitmap bitmap) {
		if (bitmap != null)
			return new BitmapDrawable(AndroidUtil.getResources(), getCircleCropBitmap(bitmap));
		// Without a display name the address supplies the initials. The colour is always keyed by
		// the address, so one party keeps one colour either way.
		return AvatarDrawable.getDefaultImage(party.displayName != null ? party.displayName : party.getCurrentTransportUri(),
				party.getCurrentTransportUri(), AndroidUtil.getDimension(R.dimen.dimen_stream_icon) / 2, true);
	}

	/**
	 * @return the default picture of the contact: its initials on the colour of its id (of its name
	 * when it has none)
	 */
	public static Drawable getDefaultAvatarForContact(Contact contact) {
		// Contacts with no id are coloured by name, so such contacts with the same name share a
		// colour.
		final String key = contact.getContactId() != null ? contact.getContactId().id : contact.getDisplayName();
		return AvatarDrawable.getDefaultImage(contact.getDisplayName(), key, AndroidUtil.getDimension(R.dimen.dimen_stream_icon) / 2, true);
	}

	/**
	 * @return the drawable, drawn mirrored in right-to-left layouts
	 */
	public static Drawable getRtlMirroredDrawable(Drawable drawable) {
		drawable.setAutoMirrored(true);
		return drawable;
	}

	/**
	 * @return a square of {@code size} pixels filled with {@code color}
	 */
	public static Bitmap getColorBitmap(int color, int size) {
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	public static Bitmap getCircleCropBitmap(Drawable drawable) {
		return getCircleCropBitmap(AvatarDrawable.drawableToBitmap(drawable));
	}

	/**
	 * @return the middle of the bitmap cropped to a circle
	 */
	public static Bitmap getCircleCropBitmap(Bitmap bitmap) {
		final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		final Canvas canvas = new Canvas(output);
		// This shifts the middle square of the bitmap onto the output. A 300x200 bitmap gives size
		// 200 and a shift of (-50, 0), so the circle at (150, 100) with radius 100 fills the
		// output.
		canvas.translate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
		return output;
	}

	/**
	 * @return the drawable with its top corners rounded by {@code topRadius}, its bottom ones by {@code bottomRadius}
	 */
	public static Bitmap getRoundedCornerBitmap(Drawable drawable, int topRadius, int bottomRadius) {
		final Bitmap bitmap = AvatarDrawable.drawableToBitmap(drawable);
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		final Path path = new Path();
		// Radii come as x,y pairs per corner, clockwise from the top left: top-left, top-right,
		// bottom-right, bottom-left.
		path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius},
				Path.Direction.CW);
		new Canvas(output).drawPath(path, paint);
		return output;
	}

	/**
	 * @return the image with the overlays drawn over its middle, in order
	 */
	public static Bitmap mergeOverlayImage(Bitmap image, Bitmap... overlays) {
		// The result is a new mutable copy, so the image passed in stays as it was.
		final Bitmap output = image.copy(Bitmap.Config.ARGB_8888, true);
		final Canvas canvas = new Canvas(output);
		for (Bitmap overlay : overlays)
			canvas.drawBitmap(overlay, (image.getWidth() - overlay.getWidth()) / 2f, (image.getHeight() - overlay.getHeight()) / 2f, null);
		return output;
	}
}
