package cz.dorvezo.softphone.chime.data

/** Where a chat message is: received and delivered ones are [SENT]. */
enum class MessageStatus(val value: Int) {
    SENT(0),
    SENDING(1),
    FAILED(2);

    companion object {
        /**
         * Unknown values fall back to SENT instead of failing.
         */
        fun from(value: Int): MessageStatus = values().firstOrNull { it.value == value } ?: SENT
    }
}
