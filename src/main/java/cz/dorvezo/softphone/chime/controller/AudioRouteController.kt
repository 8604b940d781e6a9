package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType

/** The audio routes of the meeting and the one in use. */
interface AudioRouteController {
    val audioRoutes: List<MediaDeviceType>
    /**
     * Index into audioRoutes of the route in use, or -1 when none matches.
     */
    val activeAudioRouteIndex: Int
    val mediaDeviceType: LiveData<MediaDeviceType?>

    fun addDeviceChangeObserver(observer: DeviceChangeObserver)

    fun removeDeviceChangeObserver(observer: DeviceChangeObserver)
}
