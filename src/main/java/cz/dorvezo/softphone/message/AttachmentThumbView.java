package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;

/**
 * One attachment of a message in {@link GraphicAttachment}: its thumbnail (the icon of its kind when there is
 * none), the count of the attachments not shown, and the progress of its transfer.
 */
public class AttachmentThumbView extends FrameLayout {
    private final ImageView mThumb;
    private final TextView mOverlay;
    private final ProgressBar mProgress;

    public AttachmentThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumb = new ImageView(context);
        mThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children are drawn in the order added: the overlay covers the thumbnail and the progress
        // bar lies over both at the bottom.
        addView(mThumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mOverlay = new TextView(context);
        mOverlay.setGravity(Gravity.CENTER);
        mOverlay.setVisibility(GONE);
        addView(mOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setVisibility(GONE);
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Shows the thumbnail of the attachment: the one made here for an outgoing message, the received one for an
     * incoming message.
     */
    public void loadThumb(EventAttachment attachment, boolean outgoing) {
        // Views are reused for other attachments, so the overlay from an earlier showOverlay is
        // hidden here; call showOverlay after loadThumb, not before.
        mOverlay.setVisibility(GONE);
        final File thumbnail = outgoing ? attachment.getLocalThumbnail() : attachment.getNetworkThumbnail();
        // decodeFile gives null for a file it cannot decode, so a missing, absent or unreadable
        // thumbnail all end in the placeholder icon.
        final Bitmap bitmap = thumbnail != null && thumbnail.exists() ? BitmapFactory.decodeFile(thumbnail.getPath()) : null;
        if (bitmap != null) {
            mThumb.setImageBitmap(bitmap);
        } else {
            mThumb.setImageDrawable(MediaUtils.getAttachmentPlaceholder(attachment, null,
                    outgoing ? Event.DIRECTION_OUTGOING : Event.DIRECTION_INCOMING));
        }
    }

    /**
     * Shows over the thumbnail how many attachments there are beyond the ones shown.
     *
     * @param count all the attachments of the message
     */
    public void showOverlay(int count) {
        // The shown thumbnails count as three: a message with 5 attachments reads "+2".
        mOverlay.setText("+" + (count - 3));
        mOverlay.setVisibility(VISIBLE);
    }

    public void setProgress(long current, long total) {
        mProgress.setMax(100);
        // A zero or unknown total shows 0 rather than dividing by zero; 512 of 2048 bytes shows
        // 25.
        mProgress.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
    }

    public void showProgress(boolean visible) {
        mProgress.setVisibility(visible ? VISIBLE : GONE);
    }
}
