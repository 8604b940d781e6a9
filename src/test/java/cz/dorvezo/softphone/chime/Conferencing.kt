/*
 * Brings the app to its conferencing tab for the meeting tests. On a start with no provisioning
 * file yet, it writes the provisioning and a finished-wizard marker into the app's private "data"
 * directory and grants the permissions the tab needs. It then starts the app, selects the tab by
 * its label and, unless the name is null, enters the user's name. Tab pairs the home activity with
 * its ChimeFragment, so tests reach views through the activity and dialogs through the fragment's
 * child fragment manager.
 */
package cz.dorvezo.softphone.chime

import android.Manifest
import android.content.Context
import android.view.View
import com.google.android.material.tabs.TabLayout
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.chime.fragment.ChimeFragment
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.util.Permissions
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app started (AppStart) as provisioned with Chime conferencing for the cloud user alice, at home on
 * its conferencing tab.
 */
object Conferencing {
    /**
     * Enables conferencing of type chime with its management host and region, for one account with
     * id "work".
     */
    private const val PROVISIONING = """<provisioning><provCode>demo</provCode><conferencingEnabled>1</conferencingEnabled>
        <conferencingType>chime</conferencingType><conferencingManagementHost>acme-get-together.biz</conferencingManagementHost>
        <conferencingRegion>eu-central-1</conferencingRegion>
        <account id="work"><username>alice</username><host>sip.example.com</host></account></provisioning>"""

    /**
     * find searches the whole home activity, not only the fragment's views.
     */
    class Tab(val home: HomeActivity, val chime: ChimeFragment) {
        fun <T : View> find(id: Int): T = home.findViewById(id)
    }

    /** Starts the app and opens the conferencing tab; a first start names the user. */
    fun open(name: String? = "Alice Smith"): Tab {
        // getDir creates the directory if it does not exist yet.
        val data = app.getDir("data", Context.MODE_PRIVATE)
        // The files and permissions are set up only when the provisioning file is absent; a later
        // open on the same data directory reuses them.
        if (!File(data, "provisioning.xml").exists()) {
            File(data, "provisioning.xml").writeText(PROVISIONING)
            // The marker holds WIZARD_DONE_VERSION, so the welcome wizard counts as finished.
            File(data, "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
            // Grants the permissions before the app starts, and adds every permission string of
            // the phone group.
            shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                *Permissions.PHONE.permissionStrings
            )
        }
        val home = AppStart.start() as HomeActivity
        val tabs = home.findViewById<TabLayout>(R.id.home_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == home.getString(R.string.tab_conferencing) }.select()
        AppStart.idle()
        // single() requires exactly one ChimeFragment among the home activity's fragments.
        val tab = Tab(home, home.supportFragmentManager.fragments.filterIsInstance<ChimeFragment>().single())
        // A null name skips naming and leaves the tab on its first-start form.
        if (name != null) {
            tab.find<ChimeEditText>(R.id.init_account_name_edit).setText(name)
            tab.find<View>(R.id.chime_initialization_edit_button).performClick()
            AppStart.idle()
        }
        return tab
    }
}
