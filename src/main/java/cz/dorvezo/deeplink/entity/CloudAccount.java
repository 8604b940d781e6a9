/*
 * Holds a cloud account reference: a cloud id, an optional user name and password, and an optional
 * portal type. It converts this reference to and from deep-link URI text. Every static parse
 * method ends in parse(Uri), which splits the text and hands the pieces to the validating
 * four-argument constructor. Any failure there yields null. The string, URI and authority methods
 * rebuild text in the shape user:password@cloudId;portalType, and getFullCloudId adds the portal
 * type. Instances never change after construction and can be passed between components as a
 * Parcelable.
 */
package cz.dorvezo.deeplink.entity;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.util.ParsingUtil;

import java.util.Objects;

public final class CloudAccount implements Parcelable {
    /**
     * Stored without the portal type; getFullCloudId joins the two with ';'.
     */
    private final String mCloudId;
    private final String mUsername;
    private final String mPassword;
    private final String mPortalType;

    public CloudAccount(String cloudId) {
        this(cloudId, null);
    }

    public CloudAccount(String cloudId, String login) {
        this(cloudId, login, null);
    }

    public CloudAccount(String cloudId, String login, String password) {
        this(cloudId, login, password, null);
    }

    /**
     * Rejects a password without a login, a null or empty cloud id, and any id not made of
     * letters, digits, '.', '-' and '_' with at most one trailing '*'. For example "acme.eu*"
     * passes, while "acme;x" and "a*b" throw. User name, password and portal type are not checked.
     */
    public CloudAccount(String cloudId, String login, String password, String portalType) {
        if (password != null && login == null) {
            throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(cloudId)) {
            throw new IllegalArgumentException();
        }
        if (!cloudId.matches("^[a-zA-Z0-9.\\-_]+\\*?$")) {
            throw new IllegalArgumentException();
        }
        mCloudId = cloudId;
        mUsername = login;
        mPassword = password;
        mPortalType = portalType;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so changing one order without
     * the other shifts every value. The constructor checks do not run on this path.
     */
    private CloudAccount(Parcel in) {
        mCloudId = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mPortalType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCloudId);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mPortalType);
    }

    /**
     * Returns true unconditionally, so hasAuthority, hasFullCloudId and getAuthority treat every
     * instance as having a cloud id.
     */
    public boolean hasCloudId() {
        return true;
    }

    /**
     * Prefixes a placeholder scheme so bare text such as "john@acme" takes the same URI path as a
     * full link.
     */
    public static CloudAccount parseRaw(String raw) {
        return parse(Uri.parse("csc:" + raw));
    }

    public static CloudAccount parse(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return null;
        }

        return parse(data);
    }

    public static CloudAccount parse(String uri) {
        return parse(Uri.parse(uri));
    }

    /**
     * Text after a '#' is appended back with '#', so a fragment stays part of the parsed value.
     * Any exception, including a constructor rejection, makes the method return null.
     */
    public static CloudAccount parse(Uri uri) {
        try {
            uri = ParsingUtil.convertToRFC2396(uri);

            final StringBuilder straw = new StringBuilder();
            straw.append(uri.getEncodedSchemeSpecificPart());
            if (straw.indexOf("//") == 0) {
                straw.delete(0, 2);
            }
            if (uri.getFragment() != null) {
                straw.append('#').append(uri.getEncodedFragment());
            }
            straw.reverse();


            StringBuilder rUser = new StringBuilder();
            StringBuilder rPassword = new StringBuilder();
            StringBuilder rCloudId = new StringBuilder();
            int state = 0;

            // Scan backwards: the cloud id runs up to the last '@', the rest is split into user and password at ':'
            for (int i = 0; i < straw.length(); ++i) {
                char c = straw.charAt(i);
                switch (state) {
                    // If there is no '@', the whole text stays in the cloud id and the account
                    // gets no user and no password.
                    case 0:
                        if (c == '@') {
                            state = 1;
                            break;
                        }
                        rCloudId.append(c);
                        break;
                    case 1:
                        if (c == ':') {
                            rPassword.append(rUser);
                            rUser.setLength(0);
                        }

                        rUser.append(c);
                        break;
                }
            }

            // Each ':' moved the text gathered so far into rPassword and left the ':' at the head
            // of rUser, so that ':' is removed here. Trace for "john:p:w@acme;sip": reversed it is
            // "pis;emca@w:p:nhoj", giving rPassword "w:p" and rUser ":nhoj", trimmed to "nhoj".
            // After reversal the user is "john" and the password is "p:w". The split is therefore
            // at the first ':', and the password may contain colons.
            if (rPassword.length() != 0) {
                rUser.delete(0, 1);
            }

            rUser.reverse();
            rPassword.reverse();
            rCloudId.reverse();

            // Only the first ';' separates the portal type, so "acme;a;b" gives the id "acme" and
            // the portal type "a;b".
            String[] splitCloudIdData = rCloudId.toString().split(";", 2);
            String portalType = splitCloudIdData.length == 1 ? null : splitCloudIdData[1];
            rCloudId.setLength(0);
            rCloudId.append(splitCloudIdData[0]);

            // User and password are percent-decoded but the cloud id is not. An empty user, as in
            // "@acme", becomes null rather than "".
            if (rPassword.length() == 0) {
                if (rUser.length() == 0) {
                    return new CloudAccount(rCloudId.toString(), null, null, portalType);
                }
                return new CloudAccount(rCloudId.toString(), Uri.decode(rUser.toString()), null, portalType);
            }

            return new CloudAccount(
                    rCloudId.toString(),
                    Uri.decode(rUser.toString()),
                    Uri.decode(rPassword.toString()),
                    portalType
            );
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String toString() {
        if (!hasUsername()) {
            return getFullCloudId();
        }

        if (!hasPassword()) {
            return getUsername() + "@" + getFullCloudId();
        }

        return getUsername() + ":" + getPassword() + "@" + getFullCloudId();
    }

    /**
     * Percent-encodes the user and the password so that a ':' or '@' inside them does not move the
     * split points that parse looks for.
     */
    public String toEncodedString() {
        if (!hasUsername()) {
            return getFullCloudId();
        }

        if (!hasPassword()) {
            return Uri.encode(getUsername()) + "@" + getFullCloudId();
        }

        return Uri.encode(getUsername()) + ":" + Uri.encode(getPassword()) + "@" + getFullCloudId();
    }

    public String toSafeString() {
        if (!hasUsername()) {
            return getFullCloudId();
        }

        if (!hasPassword()) {
            return getUsername() + "@" + getFullCloudId();
        }

        // Replaces only the password, with five asterisks; the user and the cloud id stay
        // readable.
        return getUsername() + ":" + "*****" + "@" + getFullCloudId();
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof CloudAccount)) {
            return false;
        }

        CloudAccount that = (CloudAccount) o;
        // Compares all four fields in a null-aware way, so accounts that differ only in password
        // or portal type are unequal.
        return Objects.equals(mCloudId, that.mCloudId) &&
                Objects.equals(mUsername, that.mUsername) &&
                Objects.equals(mPassword, that.mPassword) &&
                Objects.equals(mPortalType, that.mPortalType);
    }

    public Uri toUri() {
        // Produces text that starts with "://" and has no scheme; toUri(String) puts the given
        // scheme in front.
        return Uri.parse("://" + toEncodedString());
    }

    public Uri toUri(String scheme) {
        return Uri.parse(scheme + "://" + toEncodedString());
    }

    /**
     * Joins the user and the full cloud id with '@' and leaves out the password. For example, user
     * "john", id "acme" and portal "sip" give "john@acme;sip".
     */
    public String getAuthority() {
        if (!hasAuthority()) {
            return null;
        }

        StringBuilder res = new StringBuilder();

        if (hasUsername()) {
            res.append(getUsername());
        }

        if (hasUsername() && hasCloudId()) {
            res.append("@");
        }

        if (hasCloudId()) {
            res.append(getFullCloudId());
        }

        return res.toString();
    }

    public String getFullCloudId() {
        if (hasPortalType()) {
            return mCloudId + ";" + mPortalType;
        }
        return mCloudId;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public String getFullCloudId(String encodedCloudId) {
        return hasPortalType() ? (getCloudId(encodedCloudId) + ";" + mPortalType) : getCloudId(encodedCloudId);
    }

    /**
     * Substitutes the encoded form while keeping the trailing '*' marker. With id "acme*" and
     * argument "x1" the result is "x1*"; with id "acme" it is "x1". A null or empty argument
     * returns the stored id.
     */
    public String getCloudId(String encodedCloudId) {
        String cloudId = getCloudId();
        if (TextUtils.isEmpty(encodedCloudId)) {
            return cloudId;
        }
        return cloudId.endsWith("*") ? encodedCloudId + "*" : encodedCloudId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPortalType() {
        return mPortalType;
    }

    public boolean hasAuthority() {
        return hasUsername() || hasCloudId();
    }

    public boolean hasFullCloudId() {
        return hasCloudId();
    }

    public boolean hasUsername() {
        return mUsername != null;
    }

    public boolean hasPassword() {
        return mPassword != null;
    }

    public boolean hasPortalType() {
        return mPortalType != null;
    }

    public static final Parcelable.Creator<CloudAccount> CREATOR = new Parcelable.Creator<CloudAccount>() {
        @Override
        public CloudAccount createFromParcel(Parcel in) {
            return new CloudAccount(in);
        }

        @Override
        public CloudAccount[] newArray(int size) {
            return new CloudAccount[size];
        }
    };
}
