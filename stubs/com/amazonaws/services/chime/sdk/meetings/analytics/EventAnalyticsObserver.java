// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.analytics;

import java.util.Map;

/** Hears the meeting events of a session. */
public interface EventAnalyticsObserver {
    void onEventReceived(EventName name, Map<EventAttributeName, Object> attributes);
}
