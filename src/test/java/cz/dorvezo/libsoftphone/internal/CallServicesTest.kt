/*
 * Each test starts a provisioned app and establishes an incoming call through establishedCall. The
 * test then looks at the Android side through Robolectric shadows: audio mode, communication
 * device and routes, the phone-call service's start, stop and foreground notification, the saved
 * recording, and the video path to an encoder. The order in establishedCall matters: the service
 * binder is registered before the call is posted, so the binding the call makes returns this
 * instance, which the foreground test then inspects.
 */
package cz.dorvezo.libsoftphone.internal

import android.content.ComponentName
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.VideoInstance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView
import cz.dorvezo.libsoftphone.data.AudioRoute
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.time.Duration

/**
 * The SDK's Android services as the engine uses them during a call: the process is elevated by the phone-call
 * foreground service, the voice unit takes the audio and switches the route the user chooses, the recording
 * goes to the file storage.
 */
@RunWith(RobolectricTestRunner::class)
class CallServicesTest {

    /**
     * Getters, so each access reads the application the current test started.
     */
    private val app get() = AppStart.app
    private val audio get() = app.getSystemService(AudioManager::class.java)

    /**
     * Used both to register the binder for bindService and to compare the services started and
     * stopped.
     */
    private val phoneCallService = ComponentName("com.vphone.android", ServiceBundle.PhoneCallService::class.java.name)
    /**
     * Set by establishedCall; only valid after it has run.
     */
    private lateinit var service: ServiceBundle.PhoneCallService

    private fun establishedCall(): CallEvent {
        AppStart.startProvisioned(AppStart.PROVISIONING)
        // the service the call elevates the process with, to look at
        service = Robolectric.buildService(ServiceBundle.PhoneCallService::class.java).create().get()
        // Binding to this component returns the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(phoneCallService, service.onBind(null))
        val call = CallEvent().apply { addRemoteUser(RemoteUser("sip:bob@sip.example.com")) }
        Instance.Events.post(call)
        AppStart.idle()
        // The call is answered from the remote side and the looper is idled, so the call is
        // established when this returns.
        RemoteSide.answer(call)
        AppStart.idle()
        return call
    }

    @Test
    fun theUsersRouteGoesThroughTheRouteManagerToTheSpeakerAndBack() {
        val devices = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        // The same two devices are set as both communication and output devices.
        shadowOf(audio).setAvailableCommunicationDevices(devices)
        shadowOf(audio).setOutputDevices(devices)
        val call = establishedCall()
        val routes = mutableListOf<AudioRoute>()
        Embryo.getService(SDKListenersService::class.java).register(Listeners.OnAudioRouteChanged { routes += it })

        // An established call sets the communication mode and requests audio focus.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
        // The earpiece maps to Receiver and the speaker to Speaker, in the order the devices were
        // listed.
        assertEquals(listOf(AudioRoute.Receiver, AudioRoute.Speaker), Instance.Audio.getAvailableCallAudioRoutes().toList())

        Instance.Audio.setCallAudioRoute(AudioRoute.Speaker)
        // The listeners are notified by hand with the device the route change selected.
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(audio.communicationDevice)
        AppStart.idle()
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCurrentHardwareAudioRoute())
        Instance.Audio.setCallAudioRoute(AudioRoute.Receiver)
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(audio.communicationDevice)
        AppStart.idle()
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
        // One route change is reported for each switch, in order.
        assertEquals(listOf(AudioRoute.Speaker, AudioRoute.Receiver), routes)

        RemoteSide.hangup(call)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // Hanging up restores normal mode and clears the communication device.
        assertNull(audio.communicationDevice)
    }

    @Test
    fun aCallKeepsThePhoneCallServiceInTheForegroundUntilItEnds() {
        val call = establishedCall()
        assertEquals(ElevationStateManager.State.Elevated, ElevationStateManager.getInstance().state)
        assertEquals(phoneCallService, shadowOf(app).nextStartedService.component)
        // The service is in the foreground with the default notification id.
        assertEquals(PrivilegedManager.DEFAULT_NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        RemoteSide.hangup(call)
        // The state is checked only after two seconds of looper time following the hangup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ElevationStateManager.State.Degraded, ElevationStateManager.getInstance().state)
        assertEquals(phoneCallService, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun aCallRecordingIsSavedToTheRecordingsStorageAndFoundThereAgain() {
        val call = establishedCall()
        // Recording is turned on before the hangup, so the finished call is stored with a
        // recording.
        Instance.Calls.setRecording(call, true)
        RemoteSide.hangup(call)

        val recorded = Instance.Events.fetch(CallEventQuery().apply { withRecording = true }).events.single()
        val path = recorded.getAttribute("recording")
        // Looking up the file name in the internal recordings storage must give back the same
        // path.
        val found = FileStorageManager.getInstance().getFile(File(path).name, FileStorage.RECORDINGS, FileStorage.INTERNAL)
        assertEquals(File(path), found)
        // The saved file begins with a RIFF header.
        assertEquals("RIFF", found.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun aCallsVideoGoesThroughTheVideoDriverToTheDeviceEncoder() {
        // the device's H.264 encoder; no camera: the driver sends black frames
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480)
        // The encoder accepts only surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        val call = establishedCall()
        VideoInstance.addOutgoingPreview(OutgoingVideoCallView(app))

        // the encoder's input surface is drawn by GL through WebRTC, which only devices have: the engine stops the video
        Instance.Log.clear()
        // Asking for audio and video makes the engine try to start video, and the log shows why it
        // stopped.
        Instance.Calls.setDesiredMedia(call, Call.DesiredMedia(true, true))
        assertTrue(Instance.Log.get().contains("No video on this platform: java.lang.IllegalStateException: Input must be either a Surface or SurfaceTexture"))
    }
}
