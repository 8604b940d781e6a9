/*
 * Adapts the Chime SDK logging interfaces for a meeting session by implementing both Logger and
 * EventAnalyticsObserver in one object. Logger calls, including reading and setting the level, are
 * forwarded to a ConsoleLogger that starts at DEBUG. Meeting events go to an EventAnalyticsLogger
 * whose allowed levels come from Config through getLogLevel, so enabling event logging lets events
 * use their own levels and disabling it logs them all as debug. Config is Parcelable so it can be
 * passed in an Android Parcel, and getLogger builds the logger from a MeetingSessionSetUp's
 * loggingConfig.
 */
package cz.dorvezo.softphone.chime.controller.logger

import android.os.Parcel
import android.os.Parcelable

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAttributeName
import com.amazonaws.services.chime.sdk.meetings.analytics.EventName
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp

/**
 * wrapper for [ConsoleLogger] to include [EventAnalyticsObserver]
 */
class MeetingLogger(
    private val config: Config
): Logger, EventAnalyticsObserver {
    /**
     * configuration for the log-level of the [EventAnalyticsLogger].
     * if true all [LogLevel]'s will be logged
     * if false only debug will be logged
     */
    data class Config(val eventLoggingEnabled: Boolean): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The Boolean is stored as an Int because createFromParcel reads it back with readInt,
            // where any nonzero value becomes true.
            parcel.writeInt(if (eventLoggingEnabled) 1 else 0)
        }

        /**
         * Android looks up a Parcelable's creator by the name CREATOR, so this companion must keep
         * that name.
         */
        companion object CREATOR: Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(eventLoggingEnabled = (parcel.readInt() != 0))
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Starts at DEBUG; setLogLevel later changes only this console logger and never the event
     * logger's allowed levels.
     */
    private val consoleLogger = ConsoleLogger(
        logLevel = LogLevel.DEBUG,
    )
    /**
     * The spread operator passes the array from getLogLevel as the vararg, fixing the event levels
     * once at construction.
     */
    private val eventLogger = EventAnalyticsLogger(
        *config.getLogLevel()
    )

    override fun debug(tag: String, msg: String) {
        consoleLogger.debug(tag, msg)
    }

    override fun error(tag: String, msg: String) {
        consoleLogger.error(tag, msg)
    }

    /**
     * Reports only the console logger's level; event logging is governed by Config instead.
     */
    override fun getLogLevel(): LogLevel {
        return consoleLogger.getLogLevel()
    }

    override fun info(tag: String, msg: String) {
        consoleLogger.info(tag, msg)
    }

    override fun onEventReceived(
        name: EventName,
        attributes: MutableMap<EventAttributeName, Any>
    ) {
        eventLogger.onEventReceived(name, attributes)
    }

    override fun setLogLevel(level: LogLevel) {
        consoleLogger.setLogLevel(level)
    }

    override fun verbose(tag: String, msg: String) {
        consoleLogger.verbose(tag, msg)
    }

    override fun warn(tag: String, msg: String) {
        consoleLogger.warn(tag, msg)
    }

    companion object {
        fun MeetingSessionSetUp.getLogger() = MeetingLogger(loggingConfig)

        /**
         * If eventLoggingEnabled is false the only allowed level is DEBUG, so even meetingFailed,
         * which prefers ERROR, is logged as debug.
         */
        fun Config.getLogLevel(): Array<LogLevel> {
            return if (eventLoggingEnabled) {
                LogLevel.values()
            } else {
                arrayOf(LogLevel.DEBUG)
            }
        }

        val LOG = Log<MeetingLogger>()
    }

}
