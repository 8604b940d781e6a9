/*
 * Forwards Chime meeting analytics to tracking. As an EventAnalyticsObserver it sees every meeting
 * event, and for a meeting start success or failure it submits one Event record whose detail holds
 * the event name. submitData and the rest of TrackingService come from the wrapped instance by
 * delegation.
 */
package cz.dorvezo.softphone.tracking

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAttributeName
import com.amazonaws.services.chime.sdk.meetings.analytics.EventName
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingService.Data
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract.CHIME_MEETING_EVENT

class ChimeMeetingTracking(
    tracking: TrackingService
) : TrackingService by tracking, EventAnalyticsObserver {

    override fun onEventReceived(name: EventName, attributes: Map<EventAttributeName, Any>) {
        when (name) {
            // Only these two names are tracked; any other event returns without submitting
            // anything.
            EventName.meetingStartSucceeded,
            EventName.meetingFailed -> {
                submitData(
                    Data(TrackingType.Event, CHIME_MEETING_EVENT)
                        .addDetail(CHIME_MEETING_EVENT, name.toString())
                )
            }

            else -> return
        }
    }
}
