package cz.dorvezo.libsoftphone.internal.process;

import java.util.function.Supplier;

/**
 * Class used for providing default values to the {@link PrivilegedManager} and {@link NotificationOwner}
 * in order to create the necessary notification channels.
 */
final class NotificationDefaultsProvider {
    /**
     * The suppliers are evaluated on every getter call, so callers always see the current value,
     * which may change between calls.
     */
    private final Supplier<String> mChannelName;
    private final Supplier<String> mChannelId;
    private final Supplier<Integer> mNotificationId;

    /**
     * Constructor.
     * @param channelName a supplier which provides the name of the channel
     * @param channelId a supplier which provides the id of the channel
     * @param notificationId a supplier which provides the notification id
     */
    public NotificationDefaultsProvider(final Supplier<String> channelName,
                                         final Supplier<String> channelId,
                                         final Supplier<Integer> notificationId) {
        // The constructor does no null checks. Only Builder.build enforces that all three
        // suppliers are set.
        this.mChannelName = channelName;
        this.mChannelId = channelId;
        this.mNotificationId = notificationId;
    }

    public String getChannelName() {
        return this.mChannelName.get();
    }

    public String getChannelId() {
        return this.mChannelId.get();
    }

    /**
     * If the supplier yields null, NotificationOwner.createInfo throws through
     * NotificationInfo.of.
     */
    public Integer getNotificationId() {
        return this.mNotificationId.get();
    }

    /**
     * A provider's builder.
     */
    public static class Builder {
        private Supplier<String> mChannelName;
        private Supplier<String> mChannelId;
        private Supplier<Integer> mNotificationId;

        /**
         * Sets the channel name supplier.
         * @param channelName the supplier
         * @return the same builder instance
         */
        public Builder setChannelName(final Supplier<String> channelName) {
            // Setters may be called repeatedly and the last value wins. Null is accepted here but
            // rejected by build.
            this.mChannelName = channelName;
            return this;
        }

        /**
         * Sets the channel id supplier.
         * @param channelId the supplier
         * @return the same builder instance
         */
        public Builder setChannelId(final Supplier<String> channelId) {
            this.mChannelId = channelId;
            return this;
        }

        /**
         * Sets the notification id supplier.
         * @param notificationId the supplier
         * @return the same builder instance
         */
        public Builder setNotificationId(final Supplier<Integer> notificationId) {
            this.mNotificationId = notificationId;
            return this;
        }

        /**
         * Builds a {@link NotificationDefaultsProvider} instance.
         * @return the built instance
         */
        public NotificationDefaultsProvider build() {
            // All three suppliers are mandatory. The first missing one fails the build with a
            // RuntimeException.
            if (this.mChannelName == null) {
                throw new RuntimeException("Channel name not set");
            }
            if (this.mChannelId == null) {
                throw new RuntimeException("Channel id not set");
            }
            if (this.mNotificationId == null) {
                throw new RuntimeException("Notification id not set");
            }
            return new NotificationDefaultsProvider(mChannelName, mChannelId, mNotificationId);
        }
    }
}
