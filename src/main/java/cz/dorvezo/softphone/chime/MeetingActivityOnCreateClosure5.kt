package cz.dorvezo.softphone.chime

internal class MeetingActivityOnCreateClosure5(private val receiver: MeetingActivity) : (Boolean) -> Unit {

    override fun invoke(param: Boolean) = receiver.onVideoStarted(param)

}
