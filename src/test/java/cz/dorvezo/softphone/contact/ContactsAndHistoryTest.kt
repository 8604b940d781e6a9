/*
 * Drives the contacts and history tabs of the home screen under Robolectric, against an
 * address-book content provider defined here and calls placed through RemoteSide. home() writes a
 * provisioning file and a wizard-done marker into the app's data directory, grants permissions,
 * registers AddressBook for the contacts authority and binds the phone call service. It then
 * starts the app, records every new call into calls and selects a tab. Lists are read only after a
 * forced measure and layout, since ListView and RecyclerView create their row views on layout.
 * Tests that change AddressBook.rows undo the change in finally because the rows sit in a shared
 * companion object. The two sign-in-page tests provision through AppStart.provision instead.
 */
package cz.dorvezo.softphone.contact

import android.Manifest
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import cz.dorvezo.contact.ContactFilter
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.contacts.LoginState
import cz.dorvezo.libsoftphone.internal.ContactsUtil
import cz.dorvezo.libsoftphone.event.EventStream
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.softphone.app.DetailActivity
import cz.dorvezo.softphone.contact.auth.Office365AuthActivity
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment
import cz.dorvezo.softphone.history.fragment.HistoryFragment
import cz.dorvezo.util.ApplicationUtil
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import cz.dorvezo.browser.BrowserTestPages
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
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/**
 * The contacts and history tabs of the home screen, from the app's start (provisioned with those tabs), with
 * contacts in the address book, and the detail screens they open.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsAndHistoryTest {
    /** the address book: rows of the data table (contact id, name, number) */
    class AddressBook : ContentProvider() {
        /**
         * Returning true marks the provider as loaded, so the resolver hands it queries.
         */
        override fun onCreate() = true
        /**
         * Ignores the uri, selection, arguments and sort order: every query returns all phone rows
         * followed by all detail rows, with columns in the order of the projection. A null
         * projection makes projection!! throw. A column missing from a row's map reads as null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                rows.forEachIndexed { i, (id, name, number) ->
                        addRow(projection!!.map {
                            // _ID is the row's index as text ("0", "1", ...). DATA3, the label
                            // column of a phone row, is "mobile" for every number.
                            mapOf(Data.CONTACT_ID to id, Data.DISPLAY_NAME to name, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
                                Data._ID to "$i", Data.DATA1 to number, Data.DATA3 to "mobile")[it]
                        })
                    }
                // Every detail belongs to contact "1", with ids "d0".."d2" kept apart from the
                // phone rows' ids. In the map sum, a detail's own columns win over base columns
                // with the same key.
                details.forEachIndexed { i, (mimeType, data) ->
                    addRow(projection!!.map { (mapOf(Data.CONTACT_ID to "1", Data.MIMETYPE to mimeType, Data._ID to "d$i") + data)[it] })
                }
            }
        override fun getType(uri: Uri): String? = null

        companion object {
            /**
             * Mutable, so tests can add or replace rows. Every test that reads the provider sees
             * these changes until they are undone.
             */
            val rows = mutableListOf(Triple("1", "Alice Smith", "+420 111"), Triple("2", "Bob Brown", "+420 222"), Triple("3", "Bert Black", "+420 333"))
            /** Alice's e-mail, web site and address: mime type and columns */
            val details = listOf(
                Email.CONTENT_ITEM_TYPE to mapOf(Data.DATA1 to "alice@example.com"),
                Website.CONTENT_ITEM_TYPE to mapOf(Data.DATA1 to "alice.example.com"),
                StructuredPostal.CONTENT_ITEM_TYPE to mapOf(StructuredPostal.STREET to "1 Main Street", StructuredPostal.CITY to "Prague"))
        }
        /**
         * Writes are accepted but change nothing. Tests change the address book by editing rows
         * directly and then delivering the activity result.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Filled by the listener home() registers, one entry per new call, in the order the calls
     * start.
     */
    private val calls = mutableListOf<CallEvent>()

    /** the app provisioned with the tabs contacts and history, started at home */
    private fun home(tab: Int): HomeActivity {
        val data = app.getDir("data", Context.MODE_PRIVATE)
        // Tab order contacts then history, so tab index 0 is contacts and index 1 is history
        // throughout the tests.
        File(data, "provisioning.xml").writeText("""<provisioning><provCode>demo</provCode>
            <tabOrder>contacts,history</tabOrder><initialTab>contacts</initialTab>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        // Written before start, together with the provisioning file. The cast of AppStart.start()
        // below expects the home screen to come up.
        File(data, "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        // Audio, contacts and phone permissions are granted up front, so no test is stopped by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, *Permissions.CONTACT.permissionStrings, *Permissions.PHONE.permissionStrings)
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        // Robolectric hands this binder of a created PhoneCallService to the app whenever it binds
        // that component, so calls can be placed in-process.
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
        return (AppStart.start() as HomeActivity).also {
            // Registered after start, so only calls started from then on land in calls.
            Embryo.getService(SDKListenersService::class.java).register(Listeners.OnNewCall { calls += it })
            // Selecting by index fails with !! if the provisioned tab order gave fewer tabs.
            it.findViewById<TabLayout>(R.id.home_tabs).getTabAt(tab)!!.select()
            idle()
        }
    }

    /**
     * Advances the main looper's clock by the given time (400 ms by default), so work posted with
     * a delay up to that long also runs.
     */
    private fun pass(millis: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Opens the search view and types into it, then lets the delayed filtering run through pass().
     */
    private fun HomeActivity.search(text: String) {
        homeActionBarAdapter.showSearchView(true)
        homeActionBarAdapter.searchView.setText(text)
        pass()
    }

    private fun ListView.rows(): List<String> {
        // An exact 1080x4000 measure and layout makes the ListView create its row views. Only rows
        // fitting in 4000 px are read.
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
        // Sorted by name under letter sections, so "Bert" comes before "Bob" within B.
        assertEquals(listOf("A", "Alice Smith", "B", "Bert Black", "Bob Brown"), home.contactList().rows())

        home.search("bo")
        // Filtering out one-character entries drops the section letters and keeps only the names
        // that match.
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
        // The action button starts the system insert screen for a result. The row is added to the
        // provider before the result comes back, as if the user had saved it there.
        val insert = shadowOf(home).nextStartedActivityForResult
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.intent.action)
        AddressBook.rows += Triple("4", "Carol White", "+420 444")
        try {
            shadowOf(home).receiveResult(insert.intent, Activity.RESULT_OK, null)
            idle()
            // The OK result makes the list reload, and the new contact appears under a new C
            // section.
            assertEquals(listOf("A", "Alice Smith", "B", "Bert Black", "Bob Brown", "C", "Carol White"), home.contactList().rows())
        } finally {
            AddressBook.rows.removeLast()
        }
    }

    /** the detail of the contact the list's row shows */
    private fun HomeActivity.openContact(row: Int): ContactDetailActivity {
        val list = contactList()
        // Lays the list out first, since getChildAt sees only laid-out rows. Row 1 is the first
        // contact, because row 0 is its section letter.
        list.rows()
        list.getChildAt(row).performClick()
        pass()
        return AppStart.launch(shadowOf(this).nextStartedActivity) as ContactDetailActivity
    }

    /** the row of the detail that shows the text */
    private fun ContactDetailActivity.row(text: String): View {
        val rows = findViewById<RecyclerView>(R.id.info_listview)
        // measure(0, 0) measures unbounded in both directions, then the layout creates the
        // detail's rows. first throws if no row shows the text.
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 4000)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_content)?.text?.contains(text) == true }
    }

    @Test
    fun contactDetailOpensAndCallsANumber() {
        val home = home(0)
        // Clicking the phone row of the first contact places a call. single() also checks that
        // exactly one call started.
        home.openContact(1).row("111").performClick()
        pass()
        assertEquals("+420 111", calls.single().getRemoteUser(0).transportUri)
    }

    @Test
    fun contactDetailRowsOpenTheMailWebAndMapApps() {
        val home = home(0)
        // One other app is registered per action and scheme, so the mail, web and map intents
        // resolve to an activity and are started.
        listOf(Intent.ACTION_SENDTO to "mailto", Intent.ACTION_VIEW to "http", Intent.ACTION_VIEW to "geo").forEach { (action, scheme) ->
            val app = ComponentName("other.app", scheme)
            shadowOf(AppStart.app.packageManager).addActivityIfNotPresent(app)
            shadowOf(AppStart.app.packageManager).addIntentFilterForActivity(app, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        val detail = home.openContact(1)
        // The e-mail row starts mail through the first of its action buttons, while the web and
        // address rows start their intent on a click of the row itself.
        detail.row("alice@example.com").findViewById<ViewGroup>(R.id.contact_actions).getChildAt(0).performClick()
        detail.row("alice.example.com").performClick()
        detail.row("Prague").performClick()
        pass()
        // Drains the started intents until none is left, joining each one's action, data and
        // single e-mail extra into one line. Compared as a set, so the order is free.
        val started = generateSequence { shadowOf(app).nextStartedActivity }
            .map { listOfNotNull(it.action, it.dataString, it.getStringArrayExtra(Intent.EXTRA_EMAIL)?.single()).joinToString(" ") }
        assertEquals(setOf("android.intent.action.SENDTO mailto: alice@example.com", "android.intent.action.VIEW http://alice.example.com",
            "android.intent.action.VIEW geo:0,0?q=1 Main Street\nPrague"), started.toSet())
    }

    @Test
    fun editingAContactInTheAddressBookUpdatesItsDetailAndTheList() {
        val home = home(0)
        val detail = home.openContact(1)
        // The edit menu item starts the system editor for the contact's uri, for a result.
        detail.onMenuItemClick(detail.toolbar.menu.findItem(DetailActivity.MENU_EDIT))
        val edit = shadowOf(detail).nextStartedActivityForResult
        assertEquals("${Intent.ACTION_EDIT} content://com.android.contacts/contacts/1", "${edit.intent.action} ${edit.intent.data}")
        // Renames the first contact in the provider while the editor is "open". finally restores
        // the old name for the other tests.
        AddressBook.rows[0] = Triple("1", "Alice Cooper", "+420 111")
        try {
            shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, null)
            idle()
            // Calling row again lays out the reloaded detail before its name is read. The result
            // is not used.
            detail.row("111")
            assertEquals("Alice Cooper", detail.findViewById<TextView>(R.id.contact_name).text.toString())
            assertEquals(listOf("A", "Alice Cooper", "B", "Bert Black", "Bob Brown"), home.contactList().rows())
        } finally {
            AddressBook.rows[0] = Triple("1", "Alice Smith", "+420 111")
        }
    }

    @Test
    fun aContactSourceTheEngineNoLongerOffersFallsBackToTheAddressBook() {
        // Starts on history, so the contacts tab opens only after the filter preference below has
        // been set.
        val home = home(1)
        // home() provisions no contact sources, so the engine does not offer the chosen one.
        // Opening contacts falls back to the address book.
        GuiContext.instance().selectedContactFilter.set(ContactFilter.OFFICE365.value)
        home.findViewById<TabLayout>(R.id.home_tabs).getTabAt(0)!!.select()
        idle()
        val button = home.homeActionBarAdapter.contactFilter
        assertEquals(ContactFilter.ADDRESS_BOOK.value, GuiContext.instance().selectedContactFilter.get())
        // With a single source the filter button is hidden, yet it still names the address book.
        assertEquals(View.GONE to ContactSource.ADDRESS_BOOK.label, button.visibility to button.text.toString())
        button.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf(ContactSource.ADDRESS_BOOK.label), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        idle()
        assertEquals(listOf("A", "Alice Smith", "B", "Bert Black", "Bob Brown"), home.contactList().rows())
    }

    @Test
    fun office365SourceTheSettingsEnableSignsInAtItsPage() {
        // the sign-in page (Microsoft's, here on this machine) sends a user who signs in back to the app with a code
        val signIn = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/authorize") { exchange ->
                exchange.responseHeaders.add("Location", Uri.parse(exchange.requestURI.toString()).getQueryParameter("redirect_uri") + "?code=granted-code")
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
            }
            start()
        }
        // The sign-in address is provisioned with the port the server actually got.
        AppStart.provision("""<provisioning><provCode>demo</provCode><tabOrder>history,contacts</tabOrder>
            <contactSources>office365,addressBook</contactSources><office365SignInUrl>http://127.0.0.1:${signIn.address.port}/authorize</office365SignInUrl>
            <account id="work"><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        val home = AppStart.start() as HomeActivity
        home.findViewById<TabLayout>(R.id.home_tabs).getTabAt(1)!!.select()
        idle()
        home.homeActionBarAdapter.contactFilter.performClick()
        val sources = ShadowPopupMenu.getLatestPopupMenu().menu
        // The provisioned sources are offered in their order, Office 365 first.
        assertEquals(listOf("Office 365", "Address book"), (0 until sources.size()).map { sources.getItem(it).title.toString() })

        // Office 365, the first, has no contacts before the user signs in: reloading it asks to, at its page
        home.findViewById<View>(R.id.reload_contacts).performClick()
        val auth = AppStart.follow() as Office365AuthActivity
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val web = auth.findViewById<WebView>(R.id.web_view_auth)
        // The page is fetched directly with redirects turned off, so its Location header can be
        // read.
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        // Handing the redirect to the WebViewClient must be intercepted (true). The screen then
        // finishes with the source logged in.
        assertEquals(true, shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, BrowserTestPages.request(page.getHeaderField("Location"))))
        assertEquals(true, auth.isFinishing)
        assertEquals(LoginState.LoggedIn, ContactsUtil.getLoginState(ContactSource.OFFICE365))
        // Logging out again resets the source's login state.
        ContactsUtil.logOut(ContactSource.OFFICE365)
        assertEquals(LoginState.LoggedOut, ContactsUtil.getLoginState(ContactSource.OFFICE365))
        signIn.stop(0)
    }

    @Test
    fun office365SourceWithoutASignInPageSaysSoAndAsksNothing() {
        AppStart.provision("""<provisioning><provCode>demo</provCode><tabOrder>history,contacts</tabOrder>
            <contactSources>office365,addressBook</contactSources>
            <account id="work"><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        val home = AppStart.start() as HomeActivity
        home.findViewById<TabLayout>(R.id.home_tabs).getTabAt(1)!!.select()
        idle()
        home.findViewById<View>(R.id.reload_contacts).performClick()
        idle()
        // Without a sign-in address, the auth screen started by the reload finishes at once with
        // an error toast and shows no dialog.
        val auth = AppStart.launch(shadowOf(app).nextStartedActivity)
        assertEquals(true, auth.isFinishing)
        assertEquals(auth.getString(R.string.office365_url_error), ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun theSystemAddsTheContactsAccountThroughTheAuthenticatorService() {
        home(0)
        val action = Intent("android.accounts.AccountAuthenticator").setPackage(app.packageName)
        // Looks up the app's authenticator service by its action. single() fails unless exactly
        // one is registered, and its metadata must point at the authenticator XML.
        val registered = app.packageManager.queryIntentServices(action, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(R.xml.authenticator, registered.metaData.getInt("android.accounts.AccountAuthenticator"))
        // The service is built from the class named in the manifest entry and bound with the same
        // action intent.
        val service = Robolectric.buildService(Class.forName(registered.name).asSubclass(Service::class.java), action).create().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val type = app.getString(R.string.softphone_account_type)
        // Adds an account of the app's type through the authenticator's binder. The response
        // callbacks are left empty.
        IAccountAuthenticator.Stub.asInterface(service.onBind(action))
            .addAccount(object : IAccountAuthenticatorResponse.Stub() {
                override fun onResult(value: Bundle?) {}
                override fun onRequestContinued() {}
                override fun onError(errorCode: Int, errorMessage: String?) {}
            }, type, null, null, Bundle())
        // One account of that type exists afterwards, named after the app.
        assertEquals(listOf(ApplicationUtil.getApplicationName()), AccountManager.get(app).getAccountsByType(type).map { it.name })
    }

    @Test
    fun historyEditModeDeletesSelectedCallsAsksBeforeProtectedRecordingsClearsAllAndFiltersRecorded() {
        val home = home(1)
        // Three finished calls: the first two get a recording, protected "1" and "0"; the third
        // has none.
        listOf("+420111" to "1", "+420222" to "0", "+420333" to null).forEach { (number, protected) ->
            RemoteSide.hangup(RemoteSide.call("work", "sip:$number@sip.example.com", false).apply {
                if (protected != null) {
                    setAttribute("recording", "$number.wav")
                    setAttribute("recordingProtected", protected)
                }
            })
        }
        idle()
        val list = home.findViewById<ListView>(R.id.history_list)
        // Picks the history filter by its position in the popup menu.
        fun filter(item: Int) {
            home.homeActionBarAdapter.historyFilterTextView.performClick()
            val filters = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(filters).onMenuItemClickListener.onMenuItemClick(filters.menu.getItem(item))
            idle()
        }
        // Filter 2 keeps the two recorded calls, newest first. Filter 0 shows all three again.
        filter(2)
        assertEquals(listOf("Bob Brown", "Alice Smith"), list.rows())
        filter(0)
        assertEquals(listOf("Bert Black", "Bob Brown", "Alice Smith"), list.rows())

        // A long click on the oldest call (protected recording) enters edit mode with it selected.
        // The click on the newest call after a fresh layout adds that one.
        list.getChildAt(2).performLongClick()
        list.rows()
        list.getChildAt(0).performClick()
        pass()
        shadowOf(home).clickMenuItem(BaseHistoryFragment.MENU_DELETE)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Because a protected recording is selected, deleting asks first. The negative button
        // deletes only the unprotected selected call and keeps the protected one.
        assertEquals("Delete unprotected only", ask.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("Bob Brown", "Alice Smith"), list.rows())

        shadowOf(home).clickMenuItem(HistoryFragment.MENU_CLEAR_HISTORY)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty).visibility)
        // Clearing the history empties the list and leaves no call event in the store.
        assertEquals(0, Instance.Events.fetch(CallEventQuery()).totalCount)
    }

    @Test
    fun leavingTheHistoryTabMarksItsCallsSeen() {
        val home = home(1)
        RemoteSide.hangup(RemoteSide.call("work", "sip:+420111@sip.example.com", false))
        idle()
        home.findViewById<ListView>(R.id.history_list).rows()
        // A lambda, so each call loads the stream afresh instead of keeping the first count.
        val unseen = { EventStream.load(StreamQuery.legacyCallHistoryStreamKey()).unreadCount }
        assertEquals(1, unseen())
        // Leaving the history tab marks its calls seen, so the unread count drops from 1 to 0.
        home.findViewById<TabLayout>(R.id.home_tabs).getTabAt(0)!!.select()
        idle()
        assertEquals(0, unseen())
    }

    @Test
    fun historyListsCallsGroupedFiltersMissedOpensTheDetailAndDeletes() {
        val home = home(1)
        // Two calls to the same number are grouped into one row with the count "(2)".
        repeat(2) { RemoteSide.hangup(RemoteSide.call("work", "sip:+420111@sip.example.com", false)) }
        // Posts a call event for the second number, then answers and hangs up the call the
        // listener recorded last.
        Instance.Events.post(CallEvent().apply { addRemoteUser(RemoteUser("+420222")) })
        RemoteSide.answer(calls.last())
        RemoteSide.hangup(calls.last())
        idle()
        val list = home.findViewById<ListView>(R.id.history_list)
        // Newest first: the answered call is on top, and the grouped pair follows.
        assertEquals(listOf("Bob Brown", "Alice Smith (2)"), list.rows())

        home.homeActionBarAdapter.historyFilterTextView.performClick()
        val filters = ShadowPopupMenu.getLatestPopupMenu()
        // Filter 1 keeps only the two calls that were not answered.
        shadowOf(filters).onMenuItemClickListener.onMenuItemClick(filters.menu.getItem(1))
        idle()
        assertEquals(listOf("Alice Smith (2)"), list.rows())

        list.getChildAt(0).findViewById<View>(R.id.history_item_info).performClick()
        val detail = AppStart.launch(shadowOf(home).nextStartedActivity) as HistoryDetailActivity
        // Item 1 of the detail's toolbar menu deletes, after the confirm dialog. The detail then
        // finishes.
        detail.onMenuItemClick(detail.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, detail.isFinishing)
        // The list ends empty: the deleted group was the only row the filter still showed.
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
        // Clicking a history row calls back the full address of the earlier call.
        assertEquals("sip:+420222@sip.example.com", calls.last().getRemoteUser(0).transportUri)

        // A search with no match shows the empty view and hides the list.
        home.search("zzz")
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty).visibility)
        assertEquals(View.GONE, list.visibility)
    }
}
