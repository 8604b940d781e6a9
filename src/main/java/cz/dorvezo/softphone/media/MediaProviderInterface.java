package cz.dorvezo.softphone.media;

import android.net.Uri;

import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * The screen that media providers (capture, review, crop) hand their results to.
 */
public interface MediaProviderInterface {
    /**
     * All the media the provider produced come in this one array.
     */
    void onProvideMedia(GalleryItem[] items);

    /**
     * The provider hands over the location of the media to crop; the screen performs the crop.
     */
    void onCropRequested(Uri location);

    void onRetryProvider();

    void onDiscard();
}
