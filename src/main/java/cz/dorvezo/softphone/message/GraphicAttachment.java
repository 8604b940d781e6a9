/*
 * Shows up to four thumbnails of a message's attachments, finding each slot by the tags "thumb1"
 * to "thumb4" in the inflated layout. showAttachment resets every slot, then fills them in
 * attachment order. It reveals the second row only when there are more than two attachments, and
 * puts an overlay with the total count on slot 4 when there are more than four. The progress
 * methods address the same tagged slots, so the index given to setProgress is 1-based and equals
 * the slot number.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * Layout displaying attached media files within {@link MessageEvent}
 */
public class GraphicAttachment extends RelativeLayout {

    public GraphicAttachment(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.graphic_attachment, this);
    }

    public void showAttachment(MessageEvent message) {
        // Direction 2 marks an outgoing message
        final boolean outgoing = (message.getDirection() == Event.DIRECTION_OUTGOING);

        // All four slots are hidden first, so a view reused for a message with fewer attachments
        // keeps no leftover thumbnails.
        for (int index = 1; index <= 4; index++) {
            findViewWithTag("thumb" + index).setVisibility(GONE);
        }

        final int N = message.getAttachmentCount();
        // Attachment i-1 goes to slot i; with N = 6, slots 1 to 4 get attachments 0 to 3 and the
        // break at index 4 ends the loop.
        for (int index = 1; index <= N; index++) {
            final EventAttachment attachment = message.getAttachmentAt(index - 1);
            AttachmentThumbView thumb = findViewWithTag("thumb" + index);
            thumb.setVisibility(VISIBLE);
            thumb.loadThumb(attachment, outgoing);

            // Max 4 thumbs
            if (index == 4)
                break;
        }

        // Show the second row of thumbs
        findViewById(R.id.row2).setVisibility(N > 2 ? VISIBLE : GONE);

        // Max 4 thumbs, if more than 4 items are attached => show overlay on thumb 4
        if (N > 4) {
            ((AttachmentThumbView) findViewWithTag("thumb" + 4)).showOverlay(N);
        }
    }

    public void setProgress(int index, long current, long total) {
        final AttachmentThumbView thumb = (AttachmentThumbView) findViewWithTag("thumb" + index);
        // An index outside 1 to 4 finds no tagged view and is ignored.
        if (thumb != null)
            thumb.setProgress(current, total);
    }

    public void clearProgress() {
        for (int index = 1; index <= 4; index++) {
            final AttachmentThumbView thumb = (AttachmentThumbView) findViewWithTag("thumb" + index);
            if (thumb != null) thumb.setProgress(0,0);
        }
    }

    public void showProgress(boolean visible) {
        for (int index = 1; index <= 4; index++) {
            final AttachmentThumbView thumb = (AttachmentThumbView) findViewWithTag("thumb" + index);
            if (thumb != null) thumb.showProgress(visible);
        }
    }

}
