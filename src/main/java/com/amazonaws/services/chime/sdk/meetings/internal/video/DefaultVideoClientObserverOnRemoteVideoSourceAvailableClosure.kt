package com.amazonaws.services.chime.sdk.meetings.internal.video

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.RemoteVideoSource

/**
 * Action to notify observer of new RemoteVideoSources availability
 *
 * @property [sources] List of available remote video sources
 */
internal class DefaultVideoClientObserverOnRemoteVideoSourceAvailableClosure(
    private val sources: List<RemoteVideoSource>
) :
    (AudioVideoObserver) -> Unit {
    /**
     * Implementing the function type lets this serve as a per-observer callback; every invocation
     * forwards the same sources list captured at construction.
     */
    override fun invoke(observer: AudioVideoObserver) {
        observer.onRemoteVideoSourceAvailable(sources)
    }
}
