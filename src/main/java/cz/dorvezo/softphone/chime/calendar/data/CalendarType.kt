/*
 * Enumerates calendar backends by string value. from returns the entry whose value matches and
 * falls back to NONE for any unmatched string.
 */
package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

@JNI
enum class CalendarType(@JNI val value: String) {
    GOOGLE("google"),
    OFFICE_365("office365"),
    NONE("none");

    companion object {
        fun from(typeString: String): CalendarType {
            for (type in values()) {
                if (type.value == typeString) {
                    return type
                }
            }
            return NONE
        }
    }
}
