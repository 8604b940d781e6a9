package cz.dorvezo.softphone.util;

import android.view.View;

import androidx.appcompat.widget.TooltipCompat;

/**
 * Shows a view's description as a tooltip when it is long pressed or hovered: for buttons that show
 * only an icon.
 */
public final class CheatSheet {

	private CheatSheet() {
	}

	public static void setup(View view) {
		// The content description is read now, so set it first; a null description shows no
		// tooltip.
		setup(view, view.getContentDescription());
	}

	public static void setup(View view, CharSequence text) {
		TooltipCompat.setTooltipText(view, text);
	}
}
