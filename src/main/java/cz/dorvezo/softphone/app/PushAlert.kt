/*
 * Turns a push message's alert key into a PushAlert holding the display text, the alert kind, the
 * raw data map and the message priority. parse first looks up the key as a string resource of the
 * app. If there is no such resource, the key itself becomes the message and the type is DEFAULT.
 * Otherwise AlertType.from picks the kind, and a helper fills the resource's format argument from
 * the data map.
 */
package cz.dorvezo.softphone.app

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import cz.dorvezo.ali.Log
import cz.dorvezo.ext.tryGetIdentifier
import cz.dorvezo.libsoftphone.event.StreamParty

class PushAlert private constructor(
    val type: AlertType,
    val message: String,
    val data: Map<String, String>,
    val priority: Int
) {

    /**
     * Prefers "s" over "s_elsewhere" and is null when neither key is present.
     */
    val selector: String? get() = data["s"] ?: data["s_elsewhere"]

    enum class AlertType(val type: String) {
        CALL_MISSED("incoming_call_missed"),
        CALL_ANSWERED_ELSEWHERE("incoming_call_answered_elsewhere"),
        ACCOUNT_EXPIRED("push_account_expired"),
        DEFAULT("default");

        companion object {
            /**
             * Any key that is not listed, such as "foo", maps to DEFAULT instead of failing.
             */
            fun from(alert: String) = entries.find { it.type == alert } ?: DEFAULT
        }
    }

    companion object {
        private val LOG = Log(PushAlert::class.java)

        @JvmStatic
        fun parse(
            context: Context,
            alert: String,
            message: RemoteMessage
        ): PushAlert {
            // A null result takes the branch that shows the alert text unchanged instead of a
            // localized string.
            val res = context.resources.tryGetIdentifier(
                name = alert,
                defType = "string",
                defPackage = context.packageName
            )
            val data = message.data
            val priority = message.priority

            return if (res == null) {
                LOG.debug("External alert resource : $alert")
                PushAlert(AlertType.DEFAULT, alert, data, priority)
            } else {
                // A key that has a resource but is not an AlertType value formats that resource
                // with no arguments.
                when (AlertType.from(alert)) {
                    AlertType.CALL_MISSED -> PushAlert(
                        type = AlertType.CALL_MISSED,
                        message = context.getString(res, parseContactName(data)),
                        data = data,
                        priority = priority
                    )
                    AlertType.CALL_ANSWERED_ELSEWHERE -> PushAlert(
                        type = AlertType.CALL_ANSWERED_ELSEWHERE,
                        message = context.getString(res, parseContactName(data)),
                        data = data,
                        priority = priority
                    )
                    AlertType.ACCOUNT_EXPIRED -> PushAlert(
                        type = AlertType.ACCOUNT_EXPIRED,
                        message = context.getString(res, parseAccountName(data)),
                        data = data,
                        priority = priority
                    )
                    else -> PushAlert(
                        type = AlertType.DEFAULT,
                        message = context.getString(res),
                        data = data,
                        priority = priority
                    )
                }
            }
        }

        private fun parseContactName(data: Map<String, String>): String {
            // Throws IllegalArgumentException, which escapes parse, when "c" is absent or empty.
            // The text from '@' onward is dropped, so "1001@host" becomes "1001"; a value with no
            // '@' is kept whole.
            val constructedContactName = data["c"].orEmpty().ifEmpty {
                throw IllegalArgumentException("Missing remote contact name in push data map.")
            }.substringBefore('@')

            val streamParty = StreamParty().also {
                it.currentTransportUri = constructedContactName
                it.match(null)
            }
            val displayName = streamParty.displayName
            // Uses the StreamParty display name found for that URI, and falls back to the stripped
            // value when the name is null or empty.
            return if (displayName.isNullOrEmpty()) {
                constructedContactName
            } else {
                displayName
            }
        }

        private fun parseAccountName(data: Map<String, String>): String =
            data["account"].orEmpty().ifEmpty {
                throw IllegalArgumentException("Missing account name in push data map.")
            }
    }
}
