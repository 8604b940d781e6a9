package cz.dorvezo.libsoftphone.data.push;

import cz.dorvezo.ali.JNI;

import java.util.Optional;

/**
 * Holds information about the content of the incoming push notification.
 */
public class NotificationRequest {
    /** Notification title */
    @JNI
    private String title;
    /** Sub-title of the notification */
    @JNI
    private String subTitle;
    /** Content message of the notification */
    @JNI
    private String message;
    /** The alleged source of the notification */
    @JNI
    private String from;
    /** Action for the notification */
    @JNI
    private ActionRequest action;
    /** Priority of the notification */
    @JNI
    private NotificationRequestPriority priority;

    /**
     * Instances are created and filled only through JNI. The fields have no setters.
     */
    @JNI
    private NotificationRequest() {
    }

    /**
     * Title, sub-title, message and action are wrapped in Optional; from and priority are returned
     * unwrapped.
     */
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    public Optional<String> getSubTitle() {
        return Optional.ofNullable(subTitle);
    }

    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

    public String getFrom() {
        return from;
    }

    public Optional<ActionRequest> getAction() {
        return Optional.ofNullable(action);
    }

    public NotificationRequestPriority getPriority() {
        return priority;
    }

}
