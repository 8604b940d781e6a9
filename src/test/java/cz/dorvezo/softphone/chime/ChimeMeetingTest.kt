/*
 * Drives the conferencing tab and the meeting screen end to end under Robolectric by clicking real
 * views, then checks what the meeting controller, the meetings backend and the media service hold.
 * Each test starts from Conferencing.open() and runs idle() after every click, so posted work and
 * started activities settle before the next step. AppStart.follow() then turns the intent started
 * last into the next activity. Several tests recreate an activity with AppStart.recreate to check
 * which dialogs and state outlive a configuration change. The shared controller and backend are
 * reset after every test, so no meeting or room carries over into the next one.
 */
package cz.dorvezo.softphone.chime

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.services.chime.sdk.meetings.internal.MediaService
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.MeetingsBackend
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.fragment.ChimeFragment
import cz.dorvezo.softphone.chime.fragment.ModeratorPresenceRequiredFragment
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.time.Duration

/**
 * The conferencing tab of the started app and the meeting screen, against the meetings backend and
 * Chime media of the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class ChimeMeetingTest {
    /**
     * A getter rather than a stored value, so each use reads MeetingController.instance afresh,
     * including after an activity has been recreated.
     */
    private val controller get() = MeetingController.instance

    /**
     * Runs after every test, including failed ones. Both calls are made unconditionally, whether
     * or not the test joined a meeting.
     */
    @After
    fun leave() {
        controller.endMeeting()
        MeetingsBackend.clear()
    }

    /**
     * Opens the tab through Conferencing.open(). The participant test expects the user there to be
     * listed under a fixed display name.
     */
    private fun named() = Conferencing.open()

    /**
     * The cast fails the test if the activity started last is not the meeting screen. The idle()
     * lets that screen's startup work run before any assertion.
     */
    private fun startedMeeting(): MeetingActivity = (AppStart.follow() as MeetingActivity).also { idle() }

    /** A new room, set up and joined. */
    private fun inNewRoom(tab: Conferencing.Tab): MeetingActivity {
        // The setup button only shows the setup, and the join button belongs to that setup. The
        // idle() in between attaches it before find looks for the join button.
        tab.find<View>(R.id.create_meeting_setup_button).performClick()
        idle()
        tab.find<View>(R.id.join_button).performClick()
        idle()
        return startedMeeting()
    }

    /**
     * Reads only the rows the RecyclerView has as children, that is, laid-out rows. Rows lacking a
     * view with that id are dropped by mapNotNull rather than failing.
     */
    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** The tab after the user turned the phone: the home screen recreated from its saved state. */
    private fun turned(tab: Conferencing.Tab): Conferencing.Tab {
        // The recreated home gets its ChimeFragment back from the fragment manager's saved state.
        // single() fails the test if there is not exactly one.
        val home = AppStart.recreate(tab.home) as HomeActivity
        return Conferencing.Tab(home, home.supportFragmentManager.fragments.filterIsInstance<ChimeFragment>().single())
    }

    /** Joins the room by its id, as typed on the tab. */
    private fun join(tab: Conferencing.Tab, room: Long) {
        // The room id is typed as the decimal text of the Long, as a user would enter it.
        tab.find<ChimeEditText>(R.id.meeting_id_view).setText(room.toString())
        tab.find<View>(R.id.chime_join_button).performClick()
        idle()
    }

    private fun answer(tab: Conferencing.Tab, password: String) {
        // The password dialog is looked up by tag in the Chime fragment's child fragment manager.
        // If it is not showing, the cast of null fails the test.
        val dialog = (tab.chime.childFragmentManager.findFragmentByTag("RequestPasswordFragment") as DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.password_view)!!.setText(password)
        // The positive button submits the typed password. The idle() lets the join attempt it
        // triggers complete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The cast fails if no fragment has this tag, and requireView throws if the fragment has no
     * view yet.
     */
    private fun sheet(meeting: MeetingActivity, tag: String) =
        (meeting.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    @Test
    fun newUserNamesThemselfCreatesARoomJoinsItAndIsAmongTheParticipants() {
        val host = named()
        // Before a room is created, the tab's fragment container holds nothing.
        assertNull(host.chime.childFragmentManager.findFragmentById(R.id.fragment_view))

        val meeting = inNewRoom(host)
        // The group button opens the participants sheet. The user is the only one listed, since
        // nobody else joined the new room.
        meeting.findViewById<View>(R.id.group_button).performClick()
        idle()

        val participants = sheet(meeting, "MeetingParticipantsFragment").findViewById<RecyclerView>(R.id.participant_list_view)
        assertEquals(listOf("Alice Smith"), texts(participants, R.id.name_view))
    }

    @Test
    fun joiningWithoutTheMicrophoneAsksForItAndJoinsOnceGranted() {
        val tab = named()
        // Denying both permissions before joining forces the join to request them instead of
        // entering the meeting.
        shadowOf(AppStart.app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        tab.find<View>(R.id.create_meeting_setup_button).performClick()
        idle()
        tab.find<View>(R.id.join_button).performClick()
        idle()

        // the system asks the user, who allows both
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(AppStart.app).nextStartedActivity.action)
        // Robolectric records the request but does not answer it. The test grants exactly what was
        // asked for and feeds a matching all-granted result back into onRequestPermissionsResult.
        val request = shadowOf(tab.home).lastRequestedPermission
        shadowOf(AppStart.app).grantPermissions(*request.requestedPermissions)
        tab.home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertTrue(AppStart.follow() is MeetingActivity)
    }

    @Test
    fun withThreeAudioRoutesTheMenuPicksOneThroughItsListEvenAfterATurn() {
        val audio = AppStart.app.getSystemService(AudioManager::class.java)
        // Three output devices in this order: earpiece, speaker, wired headset. The route list
        // below is expected to show one entry per device.
        shadowOf(audio).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADSET).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        var meeting = inNewRoom(named())
        meeting.findViewById<View>(R.id.more_button).performClick()
        (shadowOf(AppStart.app).latestPopupWindow.contentView as ViewGroup).getChildAt(1).performClick()
        idle()

        // The route dialog must be restored as a fragment on the recreated meeting screen, since
        // it is looked up there by tag.
        meeting = AppStart.recreate(meeting) as MeetingActivity
        val routes = sheet(meeting, "ChimeAudioRouteDialogFragment") as ListView
        assertEquals(3, routes.adapter.count)
        // Position 1 of the three routes is the speaker: picking it must turn the speakerphone on.
        routes.performItemClick(null, 1, 1)
        idle()
        assertTrue(audio.isSpeakerphoneOn)
    }

    @Test
    fun secondAttendeeJoinsAndTheyChat() {
        val meeting = inNewRoom(named())
        val room = controller.meetingId
        // A second user joins through the backend, with no UI. The idle() lets the controller's
        // roster update arrive.
        val bob = MeetingsBackend.join(room, MeetingsBackend.addUser("bob", "Bob"))
        idle()
        // Compared as a set of names, so the order of the roster does not matter.
        assertEquals(setOf("Alice Smith", "Bob"), controller.currentRosterList.map { it.attendeeName }.toSet())

        MeetingsBackend.chat(room, bob, "Hello Alice")
        idle()
        // The one message received while the chat is closed shows as a badge count of "1".
        assertEquals("1", meeting.findViewById<TextView>(R.id.chat_notification_badge).text.toString())
        meeting.findViewById<View>(R.id.chat_button).performClick()
        idle()
        val chat = sheet(meeting, "ChimeConversationFragment")
        chat.findViewById<EditText>(R.id.compose_message_view).setText("Hi Bob")
        chat.findViewById<View>(R.id.send_message_view).performClick()
        idle()

        // The conversation lists the received and the sent message in that order, and the backend
        // stores the same two.
        assertEquals(listOf("Hello Alice", "Hi Bob"), texts(chat.findViewById(R.id.conversation_list_view), R.id.message_view))
        assertEquals(listOf("Hello Alice", "Hi Bob"), MeetingsBackend.messages(room).map { it.content })
        // Bob's side gets the new message through the meeting's data messages
        assertTrue(MediaService.messages(controller.meetingModel.sessionId).last().text().contains("Hi Bob"))
    }

    @Test
    fun recordingStartsStopsAndIsListed() {
        val host = named()
        val meeting = inNewRoom(host)
        meeting.findViewById<View>(R.id.record_button).performClick()
        idle()
        // value!! fails the test if the controller has not posted a recording status yet. Each
        // click of the button toggles between Running and NotRecording.
        assertEquals(RecordingStatus.Running, controller.recordingStatus.value!!.status)
        meeting.findViewById<View>(R.id.record_button).performClick()
        idle()
        assertEquals(RecordingStatus.NotRecording, controller.recordingStatus.value!!.status)

        // Switches the home's bottom navigation to the recordings list to find the one just made.
        host.find<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.recordings
        idle()
        val recordings = host.find<RecyclerView>(R.id.meetings_view)
        // the new room has no name: its recording goes by the meeting id
        assertEquals(listOf(controller.meetingId.toString()), texts(recordings, R.id.main_text_view))
    }

    @Test
    fun wrongPasswordIsRefused() {
        var host = named()
        val bob = MeetingsBackend.addUser("bob", "Bob")
        val room = MeetingsBackend.room(bob, "secret")
        // The owner joins first, so the room has its moderator. Contrast this with the waiting
        // test below.
        MeetingsBackend.join(room, bob)

        join(host, room)
        answer(host, "guess")
        // After a wrong password no activity starts, and the password dialog stays added so the
        // user can try again.
        assertNull(shadowOf(AppStart.app).nextStartedActivity)
        assertTrue(host.chime.childFragmentManager.findFragmentByTag("RequestPasswordFragment")!!.isAdded)

        // turned, the dialog has no join to hand the password to and closes: joining asks again
        host = turned(host)
        assertNull(host.chime.childFragmentManager.findFragmentByTag("RequestPasswordFragment"))
        join(host, room)
        answer(host, "secret")
        startedMeeting()
        // The roster counts the user and the room's owner.
        assertEquals(2, controller.currentRosterList.size)
    }

    @Test
    fun withoutItsModeratorTheGuestWaitsThroughATurnAndJoinsOnceTheModeratorCame() {
        var guest = named()
        val bob = MeetingsBackend.addUser("bob", "Bob")
        val room = MeetingsBackend.room(bob, "secret")
        join(guest, room)
        answer(guest, "secret")
        // With the moderator absent, the correct password leads to the waiting screen instead of
        // the meeting.
        assertTrue(guest.chime.childFragmentManager.findFragmentById(R.id.fragment_view) is ModeratorPresenceRequiredFragment)

        guest = turned(guest)
        MeetingsBackend.join(room, bob)
        // Advances the main looper's clock by ten seconds, so that work the waiting screen posted
        // with a delay up to that long runs. After that the password is asked for again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        answer(guest, "secret")
        startedMeeting()
        assertEquals(2, controller.currentRosterList.size)
    }

    @Test
    fun theRegionPickerOfTheSetupClosesWhenTurnedAndOpensAgain() {
        var tab = named()
        tab.find<View>(R.id.create_meeting_setup_button).performClick()
        idle()
        // A local function rather than a value, so after the turn it looks up the recreated setup
        // fragment and not the old one.
        fun setup() = tab.chime.childFragmentManager.findFragmentById(R.id.fragment_view)!!
        tab.find<View>(R.id.region_view).performClick()
        idle()

        tab = turned(tab)
        // The region picker is not restored by the recreate. Clicking the region field must open a
        // new one.
        assertNull(setup().childFragmentManager.findFragmentByTag("RegionPickerFragment"))
        tab.find<View>(R.id.region_view).performClick()
        idle()
        assertTrue(setup().childFragmentManager.findFragmentByTag("RegionPickerFragment")!!.isAdded)
    }
}
