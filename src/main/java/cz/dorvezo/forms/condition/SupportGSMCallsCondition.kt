/*
 * A form condition that is true only when the device reports GSM call capability; binding it to an
 * item does nothing.
 */
package cz.dorvezo.forms.condition

import cz.dorvezo.ali.Json
import cz.dorvezo.forms.Item
import cz.dorvezo.libsoftphone.telecom.TelecomUtil

class SupportGSMCallsCondition(dict: Json.Dict) : Condition(dict) {
    override fun evaluate(): Boolean {
        return TelecomUtil.deviceHasGSMCallsCapability()
    }

    override fun bind(item: Item) {
    }
}
