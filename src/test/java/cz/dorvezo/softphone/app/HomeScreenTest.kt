package cz.dorvezo.softphone.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.data.BusyLampField
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.app.HomeTestApp.idle
import cz.dorvezo.softphone.quickdial.QuickDialEditActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The home screen as the provisioning sets it up (HomeTestApp), its keypad and its quick dial, against the
 * engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/softphone/app/HomeTestManifest.xml")
class HomeScreenTest {
    private val calls = mutableListOf<CallEvent>()

    @Before
    fun startApp() {
        HomeTestApp.start()
        HomeTestApp.register(Listeners.OnNewCall { calls += it })
    }

    private fun HomeActivity.tabs() = findViewById<TabLayout>(R.id.home_tabs)

    private fun HomeActivity.select(label: String) {
        val tabs = tabs()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == label }.select()
        idle()
    }

    private fun HomeActivity.gridItems(): List<View> {
        val grid = findViewById<RecyclerView>(R.id.quick_dial_grid)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    private fun AppCompatActivity.editor(): QuickDialEditActivity {
        val intent = shadowOf(this).nextStartedActivity
        return Robolectric.buildActivity(QuickDialEditActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun QuickDialEditActivity.save(name: String) {
        findViewById<EditText>(R.id.qd_title).setText(name)
        findViewById<Toolbar>(R.id.qd_action_toolbar).menu.performIdentifierAction(1, 0)
        idle()
    }

    @Test
    fun `the provisioned tabs show in their order, at the initial tab, less those no account allows`() {
        val home = HomeTestApp.home()
        val tabs = home.tabs()
        assertEquals(listOf("Quick dial", "Keypad"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.keypad_number).visibility)
    }

    @Test
    fun `switching tabs shows the other tab`() {
        val home = HomeTestApp.home()
        home.select("Quick dial")
        assertEquals(0, home.findViewById<ViewPager2>(R.id.home_pager).currentItem)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.quick_dial_empty).visibility)
    }

    @Test
    fun `a number typed on the keypad is called through the engine`() {
        val home = HomeTestApp.home()
        listOf("5", "5", "1").forEach { home.window.decorView.findViewWithTag<View>(it).performClick() }
        home.findViewById<View>(R.id.keypad_call).performClick()
        idle()

        assertEquals("551", calls.single().getRemoteUser(0).transportUri)
        assertEquals(Call.State.Ringing, Instance.Calls.getState(calls.single()))
        assertEquals("", home.findViewById<EditText>(R.id.keypad_number).text.toString())
    }

    @Test
    fun `a quick dial entry is added, shows its line's state, is edited and dialed through its account`() {
        val home = HomeTestApp.home()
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

        home.gridItems().single().performLongClick()
        home.editor().save("Bobby")
        assertEquals("Bobby, busy", home.gridItems().single().contentDescription)
        assertEquals("Bobby", home.gridItems().single().findViewById<TextView>(R.id.quick_dial_item_name).text)

        home.gridItems().single().performClick()
        idle()
        assertEquals("200", calls.single().getRemoteUser(0).transportUri)
        assertEquals("work", calls.single().accountId)
    }
}
