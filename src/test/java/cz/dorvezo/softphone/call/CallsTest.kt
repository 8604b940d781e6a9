/*
 * Tests calls end to end under Robolectric, for an app provisioned with one account and started at
 * HomeActivity before every test. Calls are placed by clicking keypad keys found by their digit
 * tags, or arrive through RemoteSide. The engine-side results are then checked through the
 * Instance APIs. The call handler is fetched from Embryo on each access and supplies the
 * controlled call the screen acts on. After most UI steps the main looper is idled so queued work
 * reaches the engine and the screens before assertions. Several tests recreate an activity to
 * check what a turned screen keeps or drops.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.SystemClock
import android.telecom.Connection
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.cloudsoftphone.content.NativeCloudphoneGuiAndroidSoftphoneAppInterface
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.InstanceExt
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.data.AudioRoute
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.history.EventQuery
import cz.dorvezo.libsoftphone.telecom.ConnectionService
import cz.dorvezo.libsoftphone.telecom.TelecomUtil
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.app.WebCallbackActivity
import cz.dorvezo.softphone.call.dialog.CallInfoDialog
import cz.dorvezo.softphone.call.fragment.DisableUiOnCallScreenDialog
import cz.dorvezo.softphone.call.fragment.VideoCallFragment
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.service.CallActivityButtonService
import cz.dorvezo.softphone.util.SecurityStatusParser
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/**
 * Calls of a provisioned app, from the app's start: placed on the keypad or coming in from the engine's remote
 * side, through the call handler to the call screen and its controls, and back.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private lateinit var home: HomeActivity
    /**
     * This is a getter, so each read asks Embryo for the service again rather than caching it.
     */
    private val handler get() = Embryo.getService(GuiCallHandler::class.java)
    /**
     * Only notifications with an EXTRA_TEXT are kept. The assertions compare those texts, so a
     * notification without text does not count.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getString(Notification.EXTRA_TEXT) != null }

    @Before
    fun startProvisioned() {
        AppStart.provision("""<provisioning><provCode>demo</provCode>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        // The cast fails the setup if the start does not land on the home screen.
        home = AppStart.start() as HomeActivity
    }

    private fun Activity.texts() = AppStart.texts(window.decorView)

    /**
     * Every click is followed by an idle, so the effects of the click are in place when the next
     * line runs.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** dials the number on the keypad: the call screen opens */
    private fun dial(number: String): CallActivity {
        // Each digit's key is the view whose tag is that digit as a string. A digit without such a
        // view throws before anything is dialed.
        number.forEach { home.window.decorView.findViewWithTag<View>(it.toString()).performClick() }
        home.click(R.id.keypad_call)
        // The cast makes the test fail if pressing call opened anything other than the call
        // screen.
        return AppStart.follow() as CallActivity
    }

    private fun established(number: String): Pair<CallActivity, CallEvent> {
        val screen = dial(number)
        val call = handler.controlledCall!!
        // The remote side answers the handler's controlled call. The idle after it lets the screen
        // reach the established state before the pair is returned.
        RemoteSide.answer(call)
        idle()
        return screen to call
    }

    @Test
    fun callFromTheKeypadShowsTheCallScreenUntilHungUpAndGoesToHistory() {
        // An empty number with a voice-call action set returns false.
        assertFalse(Utils.performCallAction("", DialActionSet.dialActionSetForDialAction(DialAction.VOICE_CALL), "test", null))

        val screen = dial("200")
        val call = handler.controlledCall!!
        assertTrue(screen.texts().containsAll(listOf("200", "Ringing")))
        RemoteSide.answer(call)
        idle()
        assertTrue("Established" in screen.texts())

        screen.click(R.id.call_hangup)
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call))
        // The screen is expected to finish only once CLOSE_DELAY_MS has passed on the main looper
        // after the hang-up.
        ShadowLooper.idleMainLooper(GuiCallHandler.CLOSE_DELAY_MS, TimeUnit.MILLISECONDS)
        assertTrue(screen.isFinishing)
        // Fetching history by the call's event id must return exactly that one event.
        assertEquals(listOf(call.eventId), Instance.Events.fetch(EventQuery().apply { eventIds = arrayOf(call.eventId) }).events.map { it.eventId })
    }

    @Test
    fun aNumberWithTwoDialActionsAsksForOneByItsName() {
        // With two single-tap dial actions configured, the keypad's call button shows a choice
        // sheet instead of dialing at once.
        Instance.preferences.Key("dialActionsSingleTap", "").set("voiceCall,videoCall")
        "200".forEach { home.window.decorView.findViewWithTag<View>(it.toString()).performClick() }
        home.click(R.id.keypad_call)
        AppStart.follow()
        val sheet = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Voice call", "Video call"), (0 until sheet.adapter.count).map { sheet.adapter.getItem(it).toString() })

        // Item 1 is "Video call", so the call placed must want outgoing video.
        sheet.performItemClick(null, 1, 1)
        assertTrue(AppStart.follow() is CallActivity)
        assertTrue(Instance.Calls.getDesiredMedia(handler.controlledCall!!).outgoingVideoEnabled)
    }

    @Test
    fun inTheManagedModeCallsGoThroughTelecomWhoseAnswerHoldAndHangUpReachTheEngine() {
        // the user chose the system-managed call integration and enabled the app's calling account
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELECOM, true)
        // The calling account is registered and then enabled. single() requires exactly one
        // registered handle, so a second account would fail the test.
        TelecomUtil.registerCallingAccount(ComponentName(app, ConnectionService::class.java), false)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        telecom.enablePhoneAccount(telecom.allPhoneAccountHandles.single(), true)
        // The managed mode is what routes calls through the Telecom manager's shadow below.
        SoftphoneGuiContext.instance().callIntegrationMode.set("managed")
        // Telecom asks the app's connection service for the connection of each call it is handed once the test allows the call
        telecom.callRequestMode = ShadowTelecomManager.CallRequestMode.MANUAL

        dial("3190")
        val outgoing = handler.controlledCall!!
        // The dialed number reaches Telecom as a tel: address.
        assertEquals("tel:3190", telecom.onlyOutgoingCall.address.toString())
        // allowOutgoingCall releases the held request and returns the connection the app's service
        // made for it.
        val dialing = telecom.allowOutgoingCall(telecom.onlyOutgoingCall)!!
        assertEquals(Connection.STATE_DIALING, dialing.state)
        RemoteSide.answer(outgoing)
        // The remote answer on the engine side moves the Telecom connection to active. The two
        // following steps check the opposite direction, Telecom to engine.
        assertEquals(Connection.STATE_ACTIVE, dialing.state)
        dialing.onHold()
        assertTrue(InstanceExt.Calls.getHoldStates(outgoing).isLocallyHeld)
        assertEquals(Connection.STATE_HOLDING, dialing.state)
        dialing.onDisconnect()
        assertEquals(Call.State.Terminated, Instance.Calls.getState(outgoing))
        assertEquals(Connection.STATE_DISCONNECTED, dialing.state)

        val incoming = RemoteSide.call("work", "sip:carol@sip.example.com", false)
        idle()
        // The incoming call likewise waits for the test to allow it before its connection exists.
        val ringing = telecom.allowIncomingCall(telecom.onlyIncomingCall)!!
        assertEquals(Connection.STATE_RINGING, ringing.state)
        ringing.onAnswer(VideoProfile.STATE_AUDIO_ONLY)
        idle()
        assertEquals(Call.State.Established, Instance.Calls.getState(incoming))
        assertEquals(Connection.STATE_ACTIVE, ringing.state)
    }

    @Test
    fun aCallWithoutTheMicrophonePermissionAsksForItAndIsPlacedOnceGranted() {
        // With the microphone permission denied, pressing call shows an explanation dialog instead
        // of the call screen.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        "200".forEach { home.window.decorView.findViewWithTag<View>(it.toString()).performClick() }
        home.click(R.id.keypad_call)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(home.getString(R.string.place_call_missing_permission_mic) in AppStart.texts(alert.window!!.decorView))

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // the system asks the user, who allows it
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        // The permission result is delivered by hand, using the request code and permissions of
        // the last request the activity made, as the system would after the user allows it.
        val request = shadowOf(home).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only after the grant does the call get placed and the call screen open.
        assertTrue(AppStart.follow() is CallActivity)
    }

    @Test
    fun aWebCallbackTheEngineCompletesWaitsForTheCallBack() {
        // Auto-answer is enabled and the answer permission granted before the engine reports the
        // completed callback.
        SoftphoneGuiContext.instance().webCallbackAutoAnswer.set(true)
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        // as the engine reports the web callback it asked the server for
        NativeCloudphoneGuiAndroidSoftphoneAppInterface().alertWebCallbackComplete("work", true, null)
        assertTrue(AppStart.follow() is WebCallbackActivity)
    }

    @Test
    fun incomingCallRingsAndItsNotificationAnswersItOnTheCallScreen() {
        val call = RemoteSide.call("work", "sip:carol@sip.example.com", false)
        idle()
        // the app may not show over other apps: the ringing notification stands for the call screen
        val ringing = notifications.single()
        // With no overlay permission, only one notification with text exists, and it says the call
        // is ringing.
        assertEquals("Incoming call", ringing.extras.getString(Notification.EXTRA_TEXT))

        // The notification's Answer action answers the call and brings up the call screen.
        ringing.actions.single { it.title == "Answer call" }.actionIntent.send()
        val screen = AppStart.follow() as CallActivity
        assertEquals(Call.State.Established, Instance.Calls.getState(call))
        assertTrue("sip:carol@sip.example.com" in screen.texts())
        // Once answered, the ringing notification is replaced by a single in-progress one.
        assertEquals(listOf("Call in progress"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })

        // carol held for a call placed then; the screen that answered her, turned, does not answer her again
        handler.setHeldControlledCall(true)
        // Holding the answered call returns to the home screen, where the second call is dialed.
        AppStart.follow()
        val (_, second) = established("300")
        // Recreating the screen that answered the first call must not answer it again or take
        // control. The second call stays controlled and is not held.
        AppStart.recreate(screen)
        assertEquals(second, handler.controlledCall)
        assertFalse(InstanceExt.Calls.getHoldStates(second).isLocallyHeld)
    }

    @Test
    fun incomingCallOpensTheCallScreenWhereItIsRejected() {
        // the app may show over other apps: the call screen opens by itself
        ShadowSettings.setCanDrawOverlays(true)
        // With the overlay permission granted, the incoming call opens the call screen by itself.
        val call = RemoteSide.call("work", "sip:carol@sip.example.com", false)
        idle()
        (AppStart.follow() as CallActivity).click(R.id.call_reject)
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(call))
    }

    @Test
    fun theProximitySensorDarkensTheRingingCallScreenUntilUncoveredAlsoAfterItTurns() {
        // the user chose to let the proximity sensor darken the screen of a ringing call
        Instance.preferences.useProximitySensorForIncomingCalls.set(true)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The sensor's maximum range is 5. The events below send 0 to cover the sensor and 5, the
        // maximum, to uncover it.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f); sensors.addSensor(it) }
        // Each event is delivered to all registered listeners and then idled, so the dialog state
        // is settled before it is counted.
        fun proximity(distance: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(distance)).build()).also { idle() }
        // Only dialogs of that type which are actually showing are counted, so 1 means the screen
        // is darkened.
        fun dark(screen: CallActivity) = screen.supportFragmentManager.fragments.filterIsInstance<DisableUiOnCallScreenDialog>().count { it.dialog?.isShowing == true }
        ShadowSettings.setCanDrawOverlays(true)
        RemoteSide.call("work", "sip:carol@sip.example.com", false)
        idle()
        val screen = AppStart.follow() as CallActivity
        proximity(0f)
        assertEquals(1, dark(screen))
        proximity(5f)
        assertEquals(0, dark(screen))
        // The sensor is left covered before recreation. The new screen must react to the fresh
        // events it receives, not to any state held over.
        proximity(0f)
        // the screen turns while covered; the sensor tells the new screen it is covered, then uncovered
        val turned = AppStart.recreate(screen) as CallActivity
        proximity(0f)
        assertEquals(1, dark(turned))
        proximity(5f)
        assertEquals(0, dark(turned))
    }

    @Test
    fun incomingCallTheCallerGivesUpIsMissed() {
        val call = RemoteSide.call("work", "sip:carol@sip.example.com", false)
        idle()
        RemoteSide.hangup(call)
        idle()
        // When the caller hangs up before an answer, the call ends as missed, and one "Missed
        // call" notification is left.
        assertEquals(Call.State.IncomingMissed, Instance.Calls.getState(call))
        assertEquals(listOf("Missed call"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test
    fun holdMuteSpeakerDtmfAndTransferReachTheEngine() {
        // the device has an earpiece and a speaker
        val audio = app.getSystemService(AudioManager::class.java)
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        val devices = listOf(earpiece, AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build())
        // Both devices are offered as output and communication devices, with the earpiece
        // selected, so the audio route starts at the receiver.
        shadowOf(audio).setOutputDevices(devices)
        shadowOf(audio).setAvailableCommunicationDevices(devices)
        audio.setCommunicationDevice(earpiece)
        val (screen, call) = established("200")

        // The hold button toggles: the first click holds the call locally and the second resumes
        // it.
        screen.click(R.id.hold_btn)
        assertTrue(InstanceExt.Calls.getHoldStates(call).isLocallyHeld)
        screen.click(R.id.hold_btn)
        assertFalse(InstanceExt.Calls.getHoldStates(call).isLocallyHeld)

        screen.click(R.id.call_action_mute)
        assertTrue(Instance.Audio.isMuted())

        screen.click(R.id.call_info)
        // The call info dialog is found by its tag. It is dismissed at once so it does not cover
        // the buttons clicked next.
        val info = screen.supportFragmentManager.findFragmentByTag("CallInfoDialog") as CallInfoDialog
        assertTrue("Work" in AppStart.texts(info.requireView()))
        info.dismissNow()

        assertEquals(AudioRoute.Receiver, Instance.Audio.getCurrentHardwareAudioRoute())
        screen.click(R.id.call_action_speaker)
        assertEquals(AudioRoute.Speaker, Instance.Audio.getCurrentHardwareAudioRoute())

        screen.click(R.id.keypad_btn)
        val key = screen.findViewById<ViewGroup>(R.id.call_keypad_view).findViewWithTag<View>("5")
        val now = SystemClock.uptimeMillis()
        // The keypad key reacts to a touch down and up pair rather than to performClick. The idle
        // lets the digit reach the engine as DTMF.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
        assertEquals("5", Instance.Calls.getDtmfDigits(call))

        // blind transfer, from the call screen turned meanwhile: the number dialed next on the home screen's keypad is where the call goes
        AppStart.recreate(screen).click(R.id.transfer_btn)
        // Transfer sends the user to the home screen. The number dialed there is where the call
        // goes, and the transferred call ends.
        assertTrue(AppStart.follow() is HomeActivity)
        "300".forEach { home.window.decorView.findViewWithTag<View>(it.toString()).performClick() }
        home.click(R.id.keypad_call)
        assertTrue(Instance.Calls.getState(call).isTerminal)
    }

    @Test
    fun twoCallsJoinIntoAConferenceAndSplit() {
        val (_, first) = established("200")
        // Holding the first call frees the keypad for the second. The second call then becomes the
        // controlled one.
        handler.setHeldControlledCall(true)
        AppStart.follow()
        val (screen, second) = established("300")
        assertEquals(second, handler.controlledCall)

        // Joining puts both calls in the same conference, and splitting gives them different ones
        // again.
        screen.click(R.id.join_btn)
        assertEquals(Instance.Calls.Conferences.get(first), Instance.Calls.Conferences.get(second))
        assertTrue(handler.shouldPresentConference())

        screen.click(R.id.split_btn)
        assertNotEquals(Instance.Calls.Conferences.get(first), Instance.Calls.Conferences.get(second))

        // a tap on the call picks another one; turned, the picker closes, as its pick would reach no call screen
        screen.click(R.id.top_view)
        assertNotNull(screen.supportFragmentManager.findFragmentByTag("CallListDialog"))
        assertNull((AppStart.recreate(screen) as CallActivity).supportFragmentManager.findFragmentByTag("CallListDialog"))
    }

    @Test
    fun leavingAnEstablishedCallShowsTheInCallOverlayUntilTheCallScreenIsBack() {
        // the user enabled the app's system-managed calling account
        ShadowSettings.setCanDrawOverlays(true)
        // The calling account is registered and enabled as in the managed-mode test, and the
        // overlay permission is granted before the call.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELECOM, true)
        TelecomUtil.registerCallingAccount(ComponentName(app, ConnectionService::class.java), false)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        telecom.enablePhoneAccount(telecom.allPhoneAccountHandles.single(), true)
        val overlay = CallActivityButtonService::class.java.name
        // Each call drains all services started since the last drain, so every check below sees
        // only the services started after the step before it.
        fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        val (screen, _) = established("200")
        // Right after the call is set up, while the call screen is still shown, no overlay service
        // has been started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(overlay in started())

        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(screen)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(overlay in started())
        // The service is built and created by hand, because Robolectric records the start without
        // running the service.
        Robolectric.buildService(CallActivityButtonService::class.java).create()
        // The overlay's view is found among the window manager's views by its content description.
        assertTrue("Back to the call" in Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.map { it.contentDescription })

        instrumentation.callActivityOnResume(screen)
        // Resuming the call screen stops the overlay service.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component!!.className == overlay })
    }

    @Test
    fun attendedTransferAndForwardOfAnIncomingCallReachTheEngine() {
        // attended: the number dialed next is called, and once it answers the first call is handed over to it
        val (screen, first) = established("200")
        screen.click(R.id.att_transfer_btn)
        assertTrue(AppStart.follow() is HomeActivity)
        val (consult, second) = established("300")
        // Completing the attended transfer ends the consultation call and records "300" as where
        // the first call was handed over.
        consult.click(R.id.call_complete_transfer)
        assertEquals(Call.State.Terminated, Instance.Calls.getState(second))
        assertEquals("300", first.transferredToParty.currentTransportUri)

        // forward: the number dialed next on the home screen's keypad is where the ringing call goes
        SoftphoneGuiContext.instance().adhocForwarding.set(true)
        // Ad hoc forwarding is enabled and the overlay permission granted, so the ringing call
        // opens its screen and shows the forward button.
        ShadowSettings.setCanDrawOverlays(true)
        val incoming = RemoteSide.call("work", "sip:carol@sip.example.com", false)
        idle()
        (AppStart.follow() as CallActivity).click(R.id.call_forward)
        assertTrue(AppStart.follow() is HomeActivity)
        "400".forEach { home.window.decorView.findViewWithTag<View>(it.toString()).performClick() }
        home.click(R.id.keypad_call)
        // Dialing after the forward button ends the ringing call as forwarded, not as a new
        // outgoing call.
        assertEquals(Call.State.IncomingForwarded, Instance.Calls.getState(incoming))
    }

    @Test
    fun zrtpSasShowsOnTheCallScreenWhereTheUserConfirmsOrDismissesIt() {
        val (screen, call) = established("200")
        // The remote side secures the call with this SAS string. The one-second idle lets the
        // screen show it with its label and the Verify button.
        RemoteSide.secureWithZrtp(call, "ab12")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(screen.texts().containsAll(listOf("ZRTP", "ab12", "Verify")))

        screen.click(R.id.zrtp_verify)
        // Verifying writes the cache flags into the call's security transient, which must parse to
        // this value. The Verify button then disappears while the SAS stays shown.
        assertEquals(0x01, SecurityStatusParser().parse(call.transients["security"])!!.audio.zrtp.cache.flags)
        assertFalse("Verify" in screen.texts())

        // Dismissing removes the SAS itself from the screen.
        screen.click(R.id.zrtp_dismiss)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse("ab12" in screen.texts())
    }

    @Test
    fun aVideoCallGoesFullScreenWhereItIsHungUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the device has an H.264 encoder and decoder working on surfaces
        for (encoder in listOf(true, false))
            // One encoder and one decoder are added. The boolean is appended to the name so the
            // two entries differ. Both take surface input at 1280x720.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.qcom.video.avc." + encoder).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        ShadowSettings.setCanDrawOverlays(true)
        val call = RemoteSide.call("work", "sip:carol@sip.example.com", true)
        idle()
        val screen = AppStart.follow() as CallActivity
        // Answering with video establishes the call with outgoing video available, which needs the
        // camera permission and the codecs set up above.
        screen.click(R.id.call_answer_video)
        assertEquals(Call.State.Established, Instance.Calls.getState(call))
        assertTrue(Instance.Calls.isVideoAvailable(call).outgoing)

        screen.click(R.id.call_action_full_screen)
        // Full screen swaps the call fragment for the video fragment, which still shows the caller
        // and has its own hang-up button.
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.call_fragment) is VideoCallFragment)
        assertTrue("sip:carol@sip.example.com" in screen.texts())
        screen.click(R.id.hangup_btn)
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call))
    }
}
