package cz.dorvezo.softphone.chime

internal class MeetingActivityOnCreateClosure11(private val receiver: MeetingActivity) : (Boolean) -> Unit {

    override fun invoke(param: Boolean) = receiver.enableVoiceFocusMenu(param)

}
