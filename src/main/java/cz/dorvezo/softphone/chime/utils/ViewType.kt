package cz.dorvezo.softphone.chime.utils

/** How the meeting shows its attendees: all in a grid, or the speaker large. */
enum class ViewType {
    GALLERY_VIEW,
    SPEAKER_VIEW
}
