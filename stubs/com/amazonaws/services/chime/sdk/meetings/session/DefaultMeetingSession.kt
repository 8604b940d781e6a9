// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.internal.DefaultAudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

/** A meeting session: its audio and video go through [MediaService][com.amazonaws.services.chime.sdk.meetings.internal.MediaService]. */
class DefaultMeetingSession(
    override val configuration: MeetingSessionConfiguration,
    override val logger: Logger,
    context: Context
) : MeetingSession {
    override val audioVideo: AudioVideoFacade = DefaultAudioVideoFacade(configuration, logger, context)
}
