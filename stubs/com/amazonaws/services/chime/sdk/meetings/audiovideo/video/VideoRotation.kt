// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

enum class VideoRotation(val degrees: Int) {
    Rotation0(0),
    Rotation90(90),
    Rotation180(180),
    Rotation270(270)
}
