package cz.dorvezo.softphone.message.handler;

import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.ArrayList;

/**
 * A saved draft of a conversation: its text and attached media.
 */
public class DraftData {
    private final String mBody;
    /**
     * The list is stored as passed, so changes the caller makes later show here.
     */
    private final ArrayList<GalleryItem> mGalleryItems;

    public DraftData(String body, ArrayList<GalleryItem> galleryItems) {
        mBody = body;
        mGalleryItems = galleryItems;
    }

    public String getBody() {
        return mBody;
    }

    public ArrayList<GalleryItem> getGalleryItems() {
        return mGalleryItems;
    }
}
