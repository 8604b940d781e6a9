/*
 * Writes Chime SDK meeting events to the app's Log at a level chosen per event. getLogLevel takes
 * each event's preferred level when the constructor's allowed levels contain it and falls back to
 * DEBUG otherwise; onEventReceived then sends the event to the matching Log method. With the
 * default argument every level is allowed, so each event keeps its preferred level.
 */
package cz.dorvezo.softphone.chime.controller.logger

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAttributeName
import com.amazonaws.services.chime.sdk.meetings.analytics.EventName
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel

import cz.dorvezo.ali.Log

/**
 * EventAnalyticsObserver implementation that writes meeting events to [Log]. Each event gets
 * its preferred level if that level is among the allowed ones, otherwise it is logged as debug.
 *
 */
class EventAnalyticsLogger(
    private vararg val logLevel: LogLevel = LogLevel.values()
) : EventAnalyticsObserver {
    /**
     * Logs the event name and the attributes map, each formatted through %s, at the level
     * getLogLevel resolves; VERBOSE goes to info because the Log calls used here have no verbose
     * method.
     */
    override fun onEventReceived(
        name: EventName,
        attributes: MutableMap<EventAttributeName, Any>
    ) {
        when (getLogLevel(name)) {
            LogLevel.VERBOSE -> {
                LOG.info("Received meeting event : %s --- %s", name, attributes)
            }
            LogLevel.DEBUG -> {
                LOG.debug("Received meeting event : %s --- %s", name, attributes)
            }
            LogLevel.INFO -> {
                LOG.info("Received meeting event : %s --- %s", name, attributes)
            }
            LogLevel.WARN -> {
                LOG.warning("Received meeting event : %s --- %s", name, attributes)
            }
            LogLevel.ERROR -> {
                LOG.error("Received meeting event : %s --- %s", name, attributes)
            }
            LogLevel.OFF -> {}
        }
    }

    /**
     * Each branch keeps the same rule: use the event's preferred level only when the allowed
     * levels contain it, otherwise DEBUG; the when covers every EventName entry, so a new entry
     * must be given a branch.
     */
    private fun getLogLevel(name: EventName): LogLevel {
        return when (name) {
            EventName.videoInputFailed -> {
                // With the allowed levels being only DEBUG, firstOrNull finds no WARN and returns
                // null, so a failed video input is logged as debug.
                logLevel.firstOrNull { it == LogLevel.WARN } ?: LogLevel.DEBUG
            }
            EventName.meetingStartRequested -> {
                logLevel.firstOrNull { it == LogLevel.INFO } ?: LogLevel.DEBUG
            }
            EventName.meetingStartSucceeded -> {
                logLevel.firstOrNull { it == LogLevel.INFO } ?: LogLevel.DEBUG
            }
            EventName.meetingStartFailed -> {
                // With all levels allowed, ERROR is found, so a failed meeting start reaches
                // LOG.error.
                logLevel.firstOrNull { it == LogLevel.ERROR } ?: LogLevel.DEBUG
            }
            EventName.meetingEnded -> {
                logLevel.firstOrNull { it == LogLevel.INFO } ?: LogLevel.DEBUG
            }
            EventName.meetingFailed -> {
                logLevel.firstOrNull { it == LogLevel.ERROR } ?: LogLevel.DEBUG
            }
        }
    }

    private companion object {
        const val FORMAT = "Received meeting event : %s --- %s"
        /**
         * One Log instance tagged with this class is shared by every EventAnalyticsLogger.
         */
        val LOG = Log<EventAnalyticsLogger>()
    }
}
