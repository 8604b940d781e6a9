package cz.dorvezo.softphone.message.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The attachments being downloaded: by message, the positions of its attachments.
 */
public class ContentLoadingInfo {
    /**
     * A message is present only while a download is running; isLoading tests only the key, so it
     * is true even for an empty set.
     */
    private final Map<Long, Set<Integer>> mContentLoading = new HashMap<>();

    public Map<Long, Set<Integer>> getContentLoading() {
        return mContentLoading;
    }

    public boolean isLoading(long eventId) {
        return mContentLoading.containsKey(eventId);
    }
}
