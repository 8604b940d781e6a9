package cz.dorvezo.softphone.chime

import cz.dorvezo.softphone.chime.data.AudioFocusInfo

internal class MeetingActivityOnCreateClosure8(private val receiver: MeetingActivity) : (AudioFocusInfo) -> Unit {

    override fun invoke(param: AudioFocusInfo) = receiver.updateAudioFocusDisplay(param)

}
