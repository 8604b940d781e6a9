package cz.dorvezo.softphone.chime.utils

/** The kinds of control messages the meeting clients send each other; the name goes on the wire. */
enum class MessageType {
    /**
     * Renaming a value changes the message other clients receive.
     */
    DISABLE_MIC,
    DISABLE_CAMERA,
    KICK_OUT,
    MEETING_PERMISSIONS_CHANGED,
    NEW_CHAT_MESSAGE,
    TERMINATE_MEETING,
    PLAY_RECORDING_STARTED,
    PLAY_RECORDING_STARTED_LOCALLY,
    START_REC,
    STOP_REC,
    LOCK_MEETING,
    LOCK_SCREEN_SHARING_SESSION,
    /**
     * What from returns for any name not listed here.
     */
    NONE;

    companion object {
        fun from(type: String): MessageType = values().firstOrNull { it.name == type } ?: NONE
    }
}
