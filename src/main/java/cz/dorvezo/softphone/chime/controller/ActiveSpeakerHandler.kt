/*
 * Tracks which roster attendees are speaking and keeps one of them as the focused speaker,
 * publishing changes through a LiveData of AudioFocusInfo. The audio SDK's detector callbacks
 * launch coroutines on the given scope. Each detection rebuilds a map of attendee id to score, and
 * score callbacks refresh scores already in that map. updateActiveSpeaker then moves focus to the
 * top score, sets the isActiveSpeaker flags on the shared roster map, and emits the pair of
 * attendees whose focus changed.
 */
package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerObserver

import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.RosterAttendee

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ActiveSpeakerHandler(
    private val dispatcher: CoroutineScope,
    private val currentRoster: MutableMap<String, RosterAttendee>
) : ActiveSpeakerObserver {

    /**
     * Holds scores only for attendees from the latest detection that are also in the roster; score
     * updates never add new keys here.
     */
    private val audioFocusMap = HashMap<String, Double>()
    private val audioFocusData = MutableLiveData(AudioFocusInfo(null, null))

    /**
     * Asks the detector to report scores every 1000 ms through onActiveSpeakerScoreChanged.
     */
    override val scoreCallbackIntervalMs: Int? = 1000
    fun getAudioFocusData(): LiveData<AudioFocusInfo> {
        return audioFocusData
    }

    override fun onActiveSpeakerDetected(attendeeInfo: Array<AttendeeInfo>) {
        dispatcher.launch {
            updateActiveSpeakerData(attendeeInfo)
        }
    }

    /**
     * Scores are ignored while no speaker is detected, and attendees not already in the map are
     * skipped, so a score cannot bring a silent attendee into focus.
     */
    override fun onActiveSpeakerScoreChanged(scores: Map<AttendeeInfo, Double>) {
        dispatcher.launch {
            if (audioFocusMap.isNotEmpty()) {
                for ((attendeeInfo, score) in scores) {
                    if (audioFocusMap.containsKey(attendeeInfo.attendeeId)) {
                        audioFocusMap[attendeeInfo.attendeeId] = score
                    }
                }
                updateActiveSpeaker()
            }
        }
    }

    private fun updateActiveSpeakerData(attendeeInfo: Array<AttendeeInfo>) {
        if (attendeeInfo.isEmpty()) {
            audioFocusMap.clear()
            updateActiveSpeaker()
        } else {
            // Rebuilds the map so attendees missing from this detection drop out; for example
            // detected [A, C] with A previously 0.5 gives {A=0.5, C=0.1}.
            val mutableSpeakerMap = HashMap<String, Double>()
            for (attendee in attendeeInfo) {
                if (currentRoster.containsKey(attendee.attendeeId)) {
                    if (audioFocusMap.containsKey(attendee.attendeeId)) {
                        mutableSpeakerMap[attendee.attendeeId] =
                            audioFocusMap[attendee.attendeeId]!!
                    } else {
                        // attendee is detected ACTIVE_SPEAKER but not yet included in the map
                        mutableSpeakerMap[attendee.attendeeId] = AUDIO_CHECK_THRESHOLD
                    }
                }
            }
            audioFocusMap.clear()
            audioFocusMap.putAll(mutableSpeakerMap)
            val oldActiveSpeaker = audioFocusData.value?.focusedId
            // If there is no active speaker or it is no longer present, update the active speaker
            if (oldActiveSpeaker == null || !audioFocusMap.containsKey(oldActiveSpeaker)) {
                updateActiveSpeaker()
            }
        }
    }

    /**
     * Picks the highest score and moves focus to it only when it differs from the current one. For
     * example, scores {A=0.3, B=0.7} with A focused mark B active and A inactive, then publish B
     * as gained and A as lost. A side is published as null when that attendee is not in the
     * roster.
     */
    private fun updateActiveSpeaker() {
        // Returns early when the LiveData holds no value, although it starts with a non-null
        // AudioFocusInfo.
        val oldFocusedSpeaker = audioFocusData.value ?: return
        val newFocusedSpeaker = oldFocusedSpeaker.focusedId
        if (audioFocusMap.isNotEmpty()) {
            val highestScoringSpeaker = audioFocusMap.maxByOrNull { it.value }
            // move the focus only when the highest scoring attendee differs from the focused one
            if (highestScoringSpeaker?.key != null && highestScoringSpeaker.key != newFocusedSpeaker) {
                val newFocusedAttendeeId = highestScoringSpeaker.key
                val displayedOldFocusedAttendee =
                    if (setActiveSpeaker(
                            newFocusedAttendeeId,
                            true
                        )
                    ) {
                        newFocusedAttendeeId
                    } else null
                val newUnfocusedAttendeeId = if (setActiveSpeaker(
                        newFocusedSpeaker,
                        false
                    )
                ) newFocusedSpeaker else null

                audioFocusData.value =
                    AudioFocusInfo(displayedOldFocusedAttendee, newUnfocusedAttendeeId)
            }
        } else {
            // No one is speaking, so the focused attendee loses focus and nobody gains it.
            if (newFocusedSpeaker != null) {
                val displayedOldFocusedAttendee =
                    if (setActiveSpeaker(newFocusedSpeaker, false)) newFocusedSpeaker else null

                audioFocusData.value =
                    AudioFocusInfo(null, displayedOldFocusedAttendee)
            } else {
                // drop the previous focus once that attendee has left the roster
                val oldUnfocusedAttendeeId = audioFocusData.value!!.previousFocusedId
                if (oldUnfocusedAttendeeId != null && !currentRoster.containsKey(
                        oldUnfocusedAttendeeId
                    )
                ) {
                    audioFocusData.value =
                        AudioFocusInfo(null, null)
                }
            }
        }
    }

    /**
     * Replaces the roster entry with a copy carrying the new flag. Returns false, changing
     * nothing, for a null or empty id or an id not in the roster.
     */
    private fun setActiveSpeaker(attendeeId: String?, highAudioScore: Boolean): Boolean {
        if (!attendeeId.isNullOrEmpty()) {
            val oldAttendeeRoster = currentRoster[attendeeId]
            if (oldAttendeeRoster != null) {
                currentRoster[attendeeId] =
                    oldAttendeeRoster.copy(isActiveSpeaker = highAudioScore)
                return true
            }
        }
        return false
    }

    companion object {
        private const val AUDIO_CHECK_THRESHOLD = 0.1
    }
}
