/*
 * Tests the home screen of a provisioned app under Robolectric, each test starting from the same
 * provisioning in `startProvisioned`. Calls the engine announces are gathered by a new-call
 * listener registered there, so tests assert on `calls.single()` for the one call they expect.
 * Small extensions do the repeated steps, each idling afterwards so views settle before
 * assertions. They select a tab by label, launch the quick dial editor the last click started, and
 * save a title from the editor's toolbar. Some tests call the app interface directly to play a
 * request from the engine.
 */
package cz.dorvezo.softphone.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.cloudsoftphone.content.NativeCloudphoneGuiAndroidSoftphoneAppInterface
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.data.BusyLampField
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.quickdial.QuickDialEditActivity
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The home screen of a provisioned app, from the app's start: the provisioned tabs, the keypad and quick dial,
 * against the engine stand-in. The provisioning orders the tabs quick dial, keypad and history (messages too, but no
 * account may send them), opened at the keypad; two SIP accounts.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private val calls = mutableListOf<CallEvent>()
    private lateinit var home: HomeActivity

    @Before
    fun startProvisioned() {
        home = AppStart.startProvisioned("""<provisioning><provCode>demo</provCode>
            <tabOrder>quickdial,messages,keypad,history</tabOrder><initialTab>keypad</initialTab>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host><allowMessage>0</allowMessage></account>
            <account id="home"><title>Home</title><username>alice2</username><host>sip.example.org</host><allowMessage>0</allowMessage></account>
            </provisioning>""") as HomeActivity
        // Registered after provisioning, so only calls made during the test itself are recorded.
        Embryo.getService(SDKListenersService::class.java).register(Listeners.OnNewCall { calls += it })
    }

    private fun HomeActivity.tabs() = findViewById<TabLayout>(R.id.home_tabs)

    private fun HomeActivity.select(label: String) {
        val tabs = tabs()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == label }.select()
        // Idling lets the pager move to the selected page before callers assert.
        idle()
    }

    private fun HomeActivity.gridItems(): List<View> {
        val grid = findViewById<RecyclerView>(R.id.quick_dial_grid)
        // Only children currently laid out, not all adapter items; the tests hold one entry and
        // read it with `single()`.
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    private fun AppCompatActivity.editor(): QuickDialEditActivity {
        // Robolectric records the editor the last click started without running it, so it is
        // launched from the shadow's queue; this fails if nothing was started.
        return (AppStart.launch(shadowOf(this).nextStartedActivity) as QuickDialEditActivity).also { idle() }
    }

    private fun QuickDialEditActivity.save(name: String) {
        findViewById<EditText>(R.id.qd_title).setText(name)
        // Save goes through the toolbar menu, so the title must be typed first.
        findViewById<Toolbar>(R.id.qd_action_toolbar).menu.performIdentifierAction(1, 0)
        idle()
    }

    @Test
    fun `the provisioned tabs show in their order, at the initial tab, less those no account allows`() {
        val tabs = home.tabs()
        assertEquals(listOf("Quick dial", "Keypad", "History"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Position 1 is the keypad: with messages dropped from quickdial,messages,keypad,history,
        // keypad moves from index 2 to 1.
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.keypad_number).visibility)

        // an initial tab that names no tab opens at the keypad
        SoftphoneGuiContext.instance().initialTab.set("bogus")
        // A fresh activity is launched because the initial tab is read when the home screen is
        // created.
        assertEquals(1, (AppStart.launch(Intent(app, HomeActivity::class.java)) as HomeActivity).tabs().selectedTabPosition)
    }

    @Test
    fun `the engine's drop of all accounts deletes each of them once confirmed`() {
        // The interface is built directly, as the engine would call it; the alert acts only after
        // the positive button.
        NativeCloudphoneGuiAndroidSoftphoneAppInterface().showDropAccountConfirmationAlert()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Both provisioned accounts are gone.
        assertEquals(0, Instance.Registration.getAccountCount())
    }

    @Test
    fun `with diagnostic data on, the screens the user opens are tracked until it is turned off`() {
        // A local function so each call rereads the whole log and counts the tracked lines in it.
        fun screenViews() = Instance.Log.get().lines().count { "Tracked ScreenView" in it }
        // Turned on before the tracked activity is created, then idled so the change applies.
        SoftphoneGuiContext.instance().collectDiagnosticData.set(true)
        idle()
        val tracked = AppStart.launch(Intent(app, HomeActivity::class.java)) as HomeActivity
        tracked.select("Quick dial")
        val views = screenViews()
        assertTrue(views > 0)

        SoftphoneGuiContext.instance().collectDiagnosticData.set(false)
        idle()
        tracked.select("History")
        // An unchanged count shows that selecting History after opting out adds no tracked line.
        assertEquals(views, screenViews())
    }

    @Test
    fun `a link the engine opens goes to the browser`() {
        // as the engine asks the app interface to open it
        NativeCloudphoneGuiAndroidSoftphoneAppInterface().openUrl("https://example.com/help")
        // Only the started intent's data is checked, not its action or target.
        assertEquals(Uri.parse("https://example.com/help"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun `switching tabs shows the other tab`() {
        home.select("Quick dial")
        // Quick dial is page 0; with no entries its empty view shows.
        assertEquals(0, home.findViewById<ViewPager2>(R.id.home_pager).currentItem)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.quick_dial_empty).visibility)
    }

    @Test
    fun `a missed call notification opens the history tab`() {
        // The missed-call action is sent explicitly to HomeActivity; `follow` launches whatever
        // activity was started.
        home.startActivity(Intent("cz.dorvezo.softphone.MISSED_CALL").setClass(app, HomeActivity::class.java))
        val opened = AppStart.follow() as HomeActivity
        // Page 2 is history once messages is dropped from the order.
        assertEquals(2, opened.findViewById<ViewPager2>(R.id.home_pager).currentItem)
    }

    @Test
    fun `a number typed on the keypad is called through the engine`() {
        // Keypad keys are found by tag, the digit each types.
        listOf("5", "5", "1").forEach { home.window.decorView.findViewWithTag<View>(it).performClick() }
        home.findViewById<View>(R.id.keypad_call).performClick()
        idle()

        // The dialed digits pass unchanged as the transport URI, and the new call is ringing.
        assertEquals("551", calls.single().getRemoteUser(0).transportUri)
        assertEquals(Call.State.Ringing, Instance.Calls.getState(calls.single()))
        // The keypad is cleared once the call is placed.
        assertEquals("", home.findViewById<EditText>(R.id.keypad_number).text.toString())
    }

    @Test
    fun `a dial link shows its number on the keypad, a call link calls it`() {
        // A DIAL link only fills the keypad, so no call is recorded.
        AppStart.launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:555123")))
        val dialed = AppStart.follow() as HomeActivity
        assertEquals("555123", dialed.findViewById<EditText>(R.id.keypad_number).text.toString())
        assertEquals(listOf<CallEvent>(), calls)

        // A CALL link places the call, so `calls` then holds exactly that one.
        AppStart.launch(Intent(Intent.ACTION_CALL, Uri.parse("tel:555124")))
        AppStart.follow()
        assertEquals("555124", calls.single().getRemoteUser(0).transportUri)
    }

    @Test
    fun `the account picker shows each account's registration state and the keypad calls through the account picked`() {
        // The home account's registration is refused, so it shows as not registered while work
        // stays registered.
        RemoteSide.refuseRegistration("home", 403, "Forbidden")
        idle()
        val account = home.findViewById<TextView>(R.id.keypad_account)
        assertEquals("Work (Registered)", account.text.toString())

        account.performClick()
        // The picker is a list popup; rows are built straight from its adapter to read their
        // texts.
        val picker = shadowOf(app).latestListPopupWindow.listView!!
        val rows = (0 until picker.adapter.count).map { picker.adapter.getView(it, null, picker) }
        assertEquals(listOf("Work: Registered", "Home: Not registered"), rows.map {
            "${it.findViewById<TextView>(R.id.tvSelectAccountView).text}: ${it.findViewById<TextView>(R.id.state).text}" })
        // Clicking the second row switches the keypad to home; the label puts the state in
        // parentheses, unlike the row pairs the test joins with a colon.
        picker.performItemClick(rows[1], 1, 0)
        assertEquals("Home (Not registered)", account.text.toString())

        home.window.decorView.findViewWithTag<View>("7").performClick()
        home.findViewById<View>(R.id.keypad_call).performClick()
        idle()
        // The call goes through home even though home is not registered.
        assertEquals("home", calls.single().accountId)
    }

    @Test
    fun `a quick dial entry is added, shows its line's state, is edited and dialed through its account`() {
        home.select("Quick dial")

        home.findViewById<View>(R.id.quick_dial_add).performClick()
        home.editor().run {
            findViewById<EditText>(R.id.qd_number).setText("200")
            findViewById<View>(R.id.calls_scope_switch).performClick()
            findViewById<View>(R.id.blf_scope_switch).performClick()
            save("Bob")
        }
        RemoteSide.lineState("200", BusyLampField.State.Established)
        idle()
        assertEquals("Bob, busy", home.gridItems().single().contentDescription)

        // A long click opens the editor for the existing entry.
        home.gridItems().single().performLongClick()
        home.editor().run {
            // Item 1 of the account dialog is the second account, home, which the final call is
            // checked against.
            findViewById<View>(R.id.associated_account_select).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
            (AppStart.recreate(this) as QuickDialEditActivity).save("Bobby")
        }
        // The rename was saved on the recreated editor, so the picked account survived the turn
        // and the busy state is kept.
        assertEquals("Bobby, busy", home.gridItems().single().contentDescription)
        assertEquals("Bobby", home.gridItems().single().findViewById<TextView>(R.id.quick_dial_item_name).text)

        home.gridItems().single().performClick()
        idle()
        // A plain click dials the entry's number through the account picked in the editor.
        assertEquals("200", calls.single().getRemoteUser(0).transportUri)
        assertEquals("home", calls.single().accountId)
    }
}
