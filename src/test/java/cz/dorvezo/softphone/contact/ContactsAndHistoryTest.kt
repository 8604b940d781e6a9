package cz.dorvezo.softphone.contact

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.Permissions
import cz.dorvezo.wizard.WelcomeWizardActivity
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.history.HistoryDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

/**
 * The contacts and history tabs of the home screen, from the app's start (provisioned with those tabs), with
 * contacts in the address book, and the detail screens they open.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsAndHistoryTest {
    /** the address book: rows of the data table (contact id, name, number) */
    class AddressBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                rows.forEachIndexed { i, (id, name, number) ->
                        addRow(projection!!.map {
                            mapOf(Data.CONTACT_ID to id, Data.DISPLAY_NAME to name, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
                                Data._ID to "$i", Data.DATA1 to number, Data.DATA3 to "mobile")[it]
                        })
                    }
            }
        override fun getType(uri: Uri): String? = null

        companion object {
            val rows = mutableListOf(Triple("1", "Alice Smith", "+420 111"), Triple("2", "Bob Brown", "+420 222"), Triple("3", "Bert Black", "+420 333"))
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val calls = mutableListOf<CallEvent>()

    /** the app provisioned with the tabs contacts and history, started at home */
    private fun home(tab: Int): HomeActivity {
        val data = app.getDir("data", Context.MODE_PRIVATE)
        File(data, "provisioning.xml").writeText("""<provisioning><provCode>demo</provCode>
            <tabOrder>contacts,history</tabOrder><initialTab>contacts</initialTab>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        File(data, "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, *Permissions.CONTACT.permissionStrings, *Permissions.PHONE.permissionStrings)
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
        return (AppStart.start() as HomeActivity).also {
            Embryo.getService(SDKListenersService::class.java).register(Listeners.OnNewCall { calls += it })
            it.findViewById<TabLayout>(R.id.home_tabs).getTabAt(tab)!!.select()
            idle()
        }
    }

    private fun pass(millis: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun HomeActivity.search(text: String) {
        homeActionBarAdapter.showSearchView(true)
        homeActionBarAdapter.searchView.setText(text)
        pass()
    }

    private fun ListView.rows(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }.map { row ->
            (row as? TextView ?: row.findViewById(R.id.contact_item_name) ?: row.findViewById(R.id.history_item_name)).text.toString()
        }
    }

    private fun HomeActivity.contactList() = findViewById<ListView>(R.id.contacts)

    @Test
    fun contactsTabListsTheAddressBookBySectionsAndSearchNarrowsIt() {
        val home = home(0)
        assertEquals(listOf("A", "Alice Smith", "B", "Bert Black", "Bob Brown"), home.contactList().rows())

        home.search("bo")
        assertEquals(listOf("Bob Brown"), home.contactList().rows().filter { it.length > 1 })

        home.search("zzz")
        val noContacts = home.findViewById<TextView>(R.id.no_contacts)
        assertEquals(View.VISIBLE, noContacts.visibility)
        assertEquals("No contacts found", noContacts.text.toString())
    }

    @Test
    fun contactAddedInTheAddressBookShowsInTheList() {
        val home = home(0)
        home.findViewById<View>(R.id.action_button).performClick()
        val insert = shadowOf(home).nextStartedActivityForResult
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.intent.action)
        AddressBook.rows += Triple("4", "Carol White", "+420 444")
        try {
            shadowOf(home).receiveResult(insert.intent, Activity.RESULT_OK, null)
            idle()
            assertEquals(listOf("A", "Alice Smith", "B", "Bert Black", "Bob Brown", "C", "Carol White"), home.contactList().rows())
        } finally {
            AddressBook.rows.removeLast()
        }
    }

    @Test
    fun contactDetailOpensAndCallsANumber() {
        val home = home(0)
        val list = home.contactList()
        list.rows()
        list.getChildAt(1).performClick()
        pass()
        val detail = AppStart.launch(shadowOf(home).nextStartedActivity) as ContactDetailActivity
        val rows = detail.findViewById<RecyclerView>(R.id.info_listview)
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 4000)
        val number = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_content)?.text?.contains("111") == true }
        number.performClick()
        pass()
        assertEquals("+420 111", calls.single().getRemoteUser(0).transportUri)
    }

    @Test
    fun historyListsCallsGroupedFiltersMissedOpensTheDetailAndDeletes() {
        val home = home(1)
        repeat(2) { RemoteSide.hangup(RemoteSide.call("work", "sip:+420111@sip.example.com", false)) }
        Instance.Events.post(CallEvent().apply { addRemoteUser(RemoteUser("+420222")) })
        RemoteSide.answer(calls.last())
        RemoteSide.hangup(calls.last())
        idle()
        val list = home.findViewById<ListView>(R.id.history_list)
        assertEquals(listOf("Bob Brown", "Alice Smith (2)"), list.rows())

        home.homeActionBarAdapter.historyFilterTextView.performClick()
        val filters = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(filters).onMenuItemClickListener.onMenuItemClick(filters.menu.getItem(1))
        idle()
        assertEquals(listOf("Alice Smith (2)"), list.rows())

        list.getChildAt(0).findViewById<View>(R.id.history_item_info).performClick()
        val detail = AppStart.launch(shadowOf(home).nextStartedActivity) as HistoryDetailActivity
        detail.onMenuItemClick(detail.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, detail.isFinishing)
        assertEquals(emptyList<String>(), list.rows())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun historyRowCallsBackAndASearchWithNoMatchShowsTheEmptyState() {
        val home = home(1)
        RemoteSide.hangup(RemoteSide.call("work", "sip:+420222@sip.example.com", false))
        idle()
        val list = home.findViewById<ListView>(R.id.history_list)
        list.rows()
        list.getChildAt(0).performClick()
        pass()
        assertEquals("sip:+420222@sip.example.com", calls.last().getRemoteUser(0).transportUri)

        home.search("zzz")
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty).visibility)
        assertEquals(View.GONE, list.visibility)
    }
}
