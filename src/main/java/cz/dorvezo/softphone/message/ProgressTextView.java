package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.util.MediaUtils;

/**
 * The text of a message with its links, and, for a message with attachments, the kind and name of its first.
 */
public class ProgressTextView extends AppCompatTextView {

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Linkified spans are tappable only with LinkMovementMethod set on the next line.
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setLinkColor(int color) {
        setLinkTextColor(color);
    }

    /**
     * Makes room for a document attachment: the text is at most the screen less the margins wide.
     */
    public void adjustDocViewDimensions(int margins) {
        // The margins must be in the same unit as AndroidUtil.getScreenWidth().
        setMaxWidth(AndroidUtil.getScreenWidth() - margins);
    }

    /**
     * Makes the text at most the width wide.
     */
    public void adjustTextViewDimensions(int width) {
        setMaxWidth(width);
    }

    /**
     * Shows the first attachment of the message: the icon of its kind in the colour, and its name when the message
     * has no text.
     */
    public void showAttachment(MessageEvent event, int color) {
        // A message without attachments leaves the view as it is.
        if (event.getAttachmentCount() == 0) {
            return;
        }
        final EventAttachment attachment = event.getAttachmentAt(0);
        final Drawable icon = MediaUtils.getAttachmentPlaceholder(attachment, color, event.getDirection());
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        // Call this after the text is set: on an empty view the file name becomes the text.
        if (getText().length() == 0 && attachment.getOriginalFilename() != null) {
            setText(attachment.getOriginalFilename());
        }
    }
}
