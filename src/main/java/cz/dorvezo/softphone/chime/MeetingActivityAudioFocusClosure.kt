/*
 * Forwards every AudioFocusInfo it receives to MeetingActivity.updateAudioFocusDisplay as a
 * function object.
 */
package cz.dorvezo.softphone.chime

import cz.dorvezo.softphone.chime.data.AudioFocusInfo

internal class MeetingActivityAudioFocusClosure(private val receiver: MeetingActivity) : (AudioFocusInfo) -> Unit {

    override fun invoke(param: AudioFocusInfo) = receiver.updateAudioFocusDisplay(param)

}
