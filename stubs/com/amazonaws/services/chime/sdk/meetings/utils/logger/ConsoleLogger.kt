// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.utils.logger

import android.util.Log

/** Writes the messages of [logLevel] and above to the Android log. */
class ConsoleLogger(private var logLevel: LogLevel = LogLevel.WARN) : Logger {
    override fun verbose(tag: String, msg: String) = log(LogLevel.VERBOSE, tag, msg)

    override fun debug(tag: String, msg: String) = log(LogLevel.DEBUG, tag, msg)

    override fun info(tag: String, msg: String) = log(LogLevel.INFO, tag, msg)

    override fun warn(tag: String, msg: String) = log(LogLevel.WARN, tag, msg)

    override fun error(tag: String, msg: String) = log(LogLevel.ERROR, tag, msg)

    override fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    override fun getLogLevel(): LogLevel = logLevel

    private fun log(level: LogLevel, tag: String, msg: String) {
        if (logLevel == LogLevel.OFF || level.priority < logLevel.priority) return
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, msg)
            LogLevel.DEBUG -> Log.d(tag, msg)
            LogLevel.INFO -> Log.i(tag, msg)
            LogLevel.WARN -> Log.w(tag, msg)
            else -> Log.e(tag, msg)
        }
    }
}
