package cz.dorvezo.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.font.FontService;
import cz.dorvezo.startup.Embryo;

/**
 * Builds plain views and dialogs and gives texts the app's font.
 */
public final class ViewUtil {
	private ViewUtil() { }

	public static final Api API = new Api();

	/**
	 * @return the app's font, or null while the font service is not started yet
	 */
	static Typeface getDefaultFont() {
		// Before the font service is ready, callers skip the font rather than wait for it.
		if (!Embryo.getStartupHandler().getApplicationServices().isServiceReady(FontService.class))
			return null;
		return Embryo.getService(FontService.class).getDefaultFont();
	}

	/**
	 * Gives the dialog's texts the app's font when it shows.
	 */
	public static void setDialogShowListener(Dialog dialog) {
		// This replaces any show listener the dialog already had.
		dialog.setOnShowListener(shown -> applyFont(((Dialog) shown).getWindow().getDecorView()));
	}

	/**
	 * Gives the dialog's texts the app's font: now when it shows, else when it is shown.
	 */
	public static void applyFontToDialog(Dialog dialog) {
		// A dialog that is already showing would not hear of its own showing, so it gets the font
		// now.
		if (dialog.isShowing())
			applyFont(dialog.getWindow().getDecorView());
		else
			setDialogShowListener(dialog);
	}

	public static void applyFontToSnackbar(Snackbar snackbar) {
		applyFont(snackbar.getView());
	}

	/**
	 * @return a builder of a dialog with a spinning progress bar beside the message
	 */
	public static AlertDialog.Builder createProgressDialog(Context context, CharSequence title, CharSequence message) {
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// The same 24dp goes around the layout and between the bar and the message.
		final int padding = Units.dp(24f);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		// Without a message, only the progress bar is shown.
		if (!TextUtils.isEmpty(message)) {
			final TextView text = new AppCompatTextView(context);
			text.setText(message);
			text.setPaddingRelative(padding, 0, 0, 0);
			layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return new AlertDialog.Builder(context).setTitle(title).setView(layout);
	}

	private static void applyFont(View view) {
		final Typeface font = getDefaultFont();
		// Views added later, and views seen while the font is not ready, keep their own typeface.
		if (font == null || view == null)
			return;
		applyFont(view, font);
	}

	private static void applyFont(View view, Typeface font) {
		// Buttons and edit fields are TextViews and get the font too; views that are neither a
		// TextView nor a group are skipped.
		if (view instanceof TextView) {
			final TextView text = (TextView) view;
			final Typeface current = text.getTypeface();
			// Keeps the view's bold or italic style and changes only the family.
			text.setTypeface(font, current == null ? Typeface.NORMAL : current.getStyle());
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				applyFont(group.getChildAt(i), font);
		}
	}

	/**
	 * View helpers that go by the platform's API.
	 */
	public static final class Api {
		private Api() { }

		/**
		 * Gives the menu items' titles the app's font.
		 *
		 * @param includeSubMenus whether to do the same for the items' sub-menus
		 */
		public void applyFontToMenu(Menu menu, boolean includeSubMenus) {
			final Typeface font = getDefaultFont();
			if (font == null)
				return;
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem item = menu.getItem(i);
				if (item.getTitle() != null) {
					// The font is put on the title as a span, since a MenuItem has no typeface
					// setter.
					final SpannableString title = new SpannableString(item.getTitle());
					title.setSpan(new TypefaceSpanCompat(font), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					item.setTitle(title);
				}
				// Sub-menus are handled recursively, with includeSubMenus kept true.
				if (includeSubMenus && item.hasSubMenu())
					applyFontToMenu(item.getSubMenu(), true);
			}
		}

		public Button createButton(Context context, int defStyleAttr) {
			// With null attrs, the look comes from defStyleAttr alone.
			return new AppCompatButton(context, null, defStyleAttr);
		}

		public TextView createTextView(Context context, int defStyleAttr) {
			return new AppCompatTextView(context, null, defStyleAttr);
		}

		/**
		 * @return whether the view is laid out right to left
		 */
		public boolean isRtl(View view) {
			// Goes by the view's resolved layout direction; the overload below goes by the display
			// locale alone.
			return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
		}

		/**
		 * @return whether the app's locale is written right to left
		 */
		public boolean isRtl() {
			return TextUtils.getLayoutDirectionFromLocale(LocaleUtil.getDefaultDisplayLocale()) == View.LAYOUT_DIRECTION_RTL;
		}
	}
}
