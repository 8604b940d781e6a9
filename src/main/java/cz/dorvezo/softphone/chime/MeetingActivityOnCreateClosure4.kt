package cz.dorvezo.softphone.chime

internal class MeetingActivityOnCreateClosure4(private val receiver: MeetingActivity) : (Boolean) -> Unit {

    override fun invoke(param: Boolean) = receiver.onMicMuted(param)

}
