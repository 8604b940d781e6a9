/*
 * Holds a dialable number with an optional domain, plus the source URI when it comes from the
 * contacts provider. It is passed between components as a Parcelable. parse takes the number from
 * the URI authority and splits off a domain when the authority has user info.
 */
package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.util.ParsingUtil;

public final class TelecomNumber implements Parcelable {
    /**
     * Authority compared in parse; a URI with this authority is kept as the contact URI.
     */
    private static final String CONTACT_AUTHORITY = "com.android.contacts";

    private final String mNumber;
    private final String mDomain;
    private final Uri mContactUri;

    public TelecomNumber(String number, String domain, Uri contactUri) {
        mNumber = number;
        mDomain = domain;
        mContactUri = contactUri;
    }

    /**
     * Reads in the order writeToParcel writes; the Uri is restored with its own class loader.
     */
    private TelecomNumber(final Parcel in) {
        mNumber = in.readString();
        mDomain = in.readString();
        mContactUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns true unconditionally, so toString always takes one of its later branches.
     */
    public boolean hasNumber() {
        return true;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mNumber);
        dest.writeString(mDomain);
        dest.writeParcelable(mContactUri, flags);
    }

    public static TelecomNumber parse(String uri) {
        return parse(Uri.parse(uri));
    }

    public static TelecomNumber parse(Uri uri) {
        uri = ParsingUtil.convertToRFC2396(uri);

        if (uri.getAuthority() == null) {
            return null;
        }

        Uri contactUri = null;
        if (CONTACT_AUTHORITY.equals(uri.getAuthority())) {
            contactUri = uri;
        }

        String userInfo = uri.getUserInfo();
        String host = uri.getHost();

        if (userInfo == null) {
            return new TelecomNumber(uri.getAuthority(), null, contactUri);
        }

        return new TelecomNumber(userInfo, host, contactUri);
    }

    @Override
    public String toString() {
        if (!hasNumber()) {
            return "";
        }

        if (!hasDomain()) {
            return mNumber;
        }

        // Rebuilds the number@domain form that parse splits apart.
        return mNumber + "@" + mDomain;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getDomain() {
        return mDomain;
    }

    public boolean isFromContacts() {
        return mContactUri != null;
    }

    public Uri getContactUri() {
        return mContactUri;
    }

    public boolean hasDomain() {
        return mDomain != null;
    }

    public static final Parcelable.Creator<TelecomNumber> CREATOR = new Parcelable.Creator<TelecomNumber>() {
        @Override
        public TelecomNumber createFromParcel(Parcel in) {
            return new TelecomNumber(in);
        }

        @Override
        public TelecomNumber[] newArray(int size) {
            return new TelecomNumber[size];
        }
    };

}
