/*
 * Defines the fixed notification kinds, each bound to an integer ID that emitters pass to the
 * system notification manager. It also supplies two other NotificationEmitter.Type variants: one
 * that wraps an ID matching no constant, and one whose ID is a SHA-1 digest of a caller-given
 * name. The enum and the unknown type parcel only their integer ID. The dynamic type parcels its
 * name and recomputes the ID on read. Both createFromId and the enum CREATOR resolve constants by
 * scanning values() for an equal ID, so IDs must stay distinct.
 */
package cz.dorvezo.softphone.notification;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.util.DigestKt;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enumeration of notification IDs, each element is given a unique integer ID
 * for identification
 */
public enum NotificationType implements NotificationEmitter.Type {
    MessageGeneral(100),
    MessageAutoHide(101),
    MissedCall(200),
    CallInProgress(300),
    CallPutOnHold(301),
    CallIncoming(302),
    CallIncomingAnsweredElsewhere(303),
    Voicemail(400),
    Push(500),
    /**
     * The ID may be negative, because lookups only compare ints for equality.
     */
    BroadcastFail(-521101307),
    Chime(102),
    ;

    /**
     * Reads back the single int written by writeToParcel. Unlike createFromId, an ID with no
     * matching constant throws IllegalArgumentException instead of falling back.
     */
    public static final Parcelable.Creator<NotificationType> CREATOR = new Parcelable.Creator<NotificationType>() {
        @Override
        public NotificationType createFromParcel(Parcel in) {
            int notificationID = in.readInt();
            return tryCreateFromId(notificationID)
                    .orElseThrow(() -> new IllegalArgumentException("Failed to create NotificationType from parcel with id " + notificationID));
        }

        @Override
        public NotificationType[] newArray(int size) {
            return new NotificationType[size];
        }
    };

    private final int mId;

    NotificationType(int id) {
        mId = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        // For example, CallIncoming yields "CallIncoming[302]". This is the text that
        // NotificationEmitterImpl writes to its log lines.
        return name() + "[" +  mId + "]";
    }

    /**
     * Scans the constants in declaration order, and findFirst keeps the first match. A duplicated
     * ID would therefore hide the later constant, and an unmatched ID gives an empty Optional.
     */
    private static Optional<NotificationType> tryCreateFromId(int id) {
        return Arrays.stream(NotificationType.values())
                .filter(one -> one.mId == id)
                .findFirst();
    }

    /**
     * Creates a dynamic notification type.
     * The ID is generated from the name, which has to be unique.
     */
    public static NotificationEmitter.Type createDynamic(String name) {
        return new DynamicNotificationType(name);
    }

    /**
     * Creates a notification type from its ID,
     * if provided ID is a not an ID of {@link NotificationType}, the {@link UnknownNotificationType} is instantiated.
     */
    public static NotificationEmitter.Type createFromId(int notificationID) {
        // The cast widens Optional<NotificationType> to Optional<Type> so that orElseGet can
        // supply the fallback. For example, 300 gives CallInProgress, while 999 gives a type named
        // "Unknown[999]".
        return tryCreateFromId(notificationID)
                .map(NotificationEmitter.Type.class::cast)
                .orElseGet(() -> new UnknownNotificationType(notificationID));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Carries an ID that matches no enum constant, so a notification with such an ID can still be
     * hidden or logged.
     */
    private static final class UnknownNotificationType implements NotificationEmitter.Type {

        private final int mId;

        private UnknownNotificationType(int id) {
            mId = id;
        }

        private UnknownNotificationType(Parcel in) {
            this(in.readInt());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mId);
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public String getName() {
            return "Unknown[" +  mId + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<UnknownNotificationType> CREATOR = new Parcelable.Creator<UnknownNotificationType>() {
            @Override
            public UnknownNotificationType createFromParcel(Parcel in) {
                return new UnknownNotificationType(in);
            }

            @Override
            public UnknownNotificationType[] newArray(int size) {
                return new UnknownNotificationType[size];
            }
        };
    }

    /**
     * Only the int ID reaches the notification manager, so two names that digest to the same int
     * would address the same notification.
     */
    private static final class DynamicNotificationType implements NotificationEmitter.Type {

        private final int mId;
        private final String mName;

        private DynamicNotificationType(String name) {
            mId = DigestKt.digestSHA1ToInt(name);
            mName = name;
        }

        /**
         * Reading the name and digesting it again rebuilds the same ID, because the digest depends
         * only on the name.
         */
        private DynamicNotificationType(Parcel in) {
            this(in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public String getName() {
            // For example, createDynamic("x") is logged as "Dynamic[x]", not by its numeric ID.
            return "Dynamic[" +  mName + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<DynamicNotificationType> CREATOR = new Parcelable.Creator<DynamicNotificationType>() {
            @Override
            public DynamicNotificationType createFromParcel(Parcel in) {
                return new DynamicNotificationType(in);
            }

            @Override
            public DynamicNotificationType[] newArray(int size) {
                return new DynamicNotificationType[size];
            }
        };
    }
}
