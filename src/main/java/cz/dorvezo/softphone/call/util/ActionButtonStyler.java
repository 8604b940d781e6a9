/*
 * Styles a view as an action button according to the view's type. A CallControlButton gets text,
 * background colors and supplies its icon view. A plain TextView gets text and colors. An
 * ImageView serves as the icon. The item's icon file is then loaded into whichever image view was
 * found.
 */
package cz.dorvezo.softphone.call.util;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.actionbutton.Style;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.call.widget.CallControlButton;

import java.io.File;

/**
 * Gives a button the looks of an action button: its name, colors and icon.
 */
public class ActionButtonStyler {
    private final ImageLoader mImageLoader;

    public ActionButtonStyler(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void apply(View view, ActionButtonItem item) {
        final String name = item.getDisplayName();
        // Set for every view type, so even a bare icon carries the button's name.
        view.setContentDescription(name);
        ImageView icon = null;
        if (view instanceof CallControlButton) {
            final CallControlButton button = (CallControlButton) view;
            button.setText(name);
            icon = button.getIconView();
            final String color = item.getBackgroundColor(Style.Normal);
            final String pressedColor = item.getBackgroundColor(Style.Pressed);
            // Colors are applied only when the item has a normal color, parsed by
            // Color.parseColor. A missing pressed color keeps the button's current pressed color.
            if (!TextUtils.isEmpty(color))
                button.setColors(Color.parseColor(color), TextUtils.isEmpty(pressedColor) ? button.getPressedColor() : Color.parseColor(pressedColor));
        } else if (view instanceof TextView) {
            final TextView text = (TextView) view;
            text.setText(name);
            final String textColor = item.getTextColor(Style.Normal);
            if (!TextUtils.isEmpty(textColor))
                text.setTextColor(Color.parseColor(textColor));
            final String color = item.getBackgroundColor(Style.Normal);
            if (!TextUtils.isEmpty(color))
                text.setBackgroundColor(Color.parseColor(color));
        } else if (view instanceof ImageView) {
            // A plain ImageView gets no text and no colors, only the icon loaded below.
            icon = (ImageView) view;
        }
        final File drawable = item.getDrawableFile();
        // Nothing is loaded when no icon view was found or the item has no icon file.
        if (icon != null && drawable != null)
            mImageLoader.load(drawable).into(icon);
    }
}
