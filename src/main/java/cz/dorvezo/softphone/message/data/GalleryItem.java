package cz.dorvezo.softphone.message.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.libsoftphone.internal.MediaType;

/**
 * A picked media file: where it is and, when known, its MIME type.
 */
public class GalleryItem implements Parcelable {
    private final Uri mUri;
    /**
     * Null when the one-argument constructor was used.
     */
    private final String mMimeType;

    public GalleryItem(Uri uri) {
        this(uri, null);
    }

    public GalleryItem(Uri uri, String mimeType) {
        mUri = uri;
        mMimeType = mimeType;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @return the kind of the file by its MIME type, {@link MediaType#UNKNOWN} when the type is not known
     */
    public MediaType getMediaType() {
        // A null type gives MediaType.UNKNOWN.
        return MediaType.fromMimeType(mMimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, Uri then type, must match the reads in createFromParcel.
        dest.writeParcelable(mUri, flags);
        dest.writeString(mMimeType);
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel source) {
            // Reads in write order; Uri's class loader is used to unparcel the Uri.
            return new GalleryItem(source.readParcelable(Uri.class.getClassLoader()), source.readString());
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
