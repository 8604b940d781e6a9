package cz.dorvezo.theme

import android.widget.TextView
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.forms.Settings
import cz.dorvezo.gui.R
import cz.dorvezo.theme.res.ResourcesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A themed screen (the settings a provisioned app opens from home) opens with the app's strings and default theme;
 * a provider's theme, once provisioned, restyles it while it is open.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeUtilTest {

    @Test
    fun theProvisionedThemeRestylesTheOpenScreens() {
        val screen = Settings.open()
        val preferences = Settings.find(screen.window.decorView) {
            it is TextView && it.text.toString() == screen.getString(R.string.preferences)
        } as TextView
        assertEquals("Settings", screen.title)
        assertTrue(screen.resources is ResourcesProvider)

        val zip = File(AppStart.app.cacheDir, "theme.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("theme.xml"))
            it.write("<theme><colors><text>#ff112233</text></colors></theme>".toByteArray())
            it.putNextEntry(ZipEntry("rules.json"))
            it.write("""[{"textColor": "@text"}]""".toByteArray())
        }
        assertTrue(ThemeUtil.extract(zip))
        ThemeUtil.apply()
        AppStart.idle()

        assertEquals(0xff112233.toInt(), preferences.currentTextColor)
    }
}
