package cz.dorvezo.theme

import android.app.AppComponentFactory
import android.app.Application
import android.content.Intent
import android.widget.TextView
import cz.dorvezo.forms.FormsTestApp
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.theme.res.ResourcesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A themed screen opens with the app's strings and default theme; a provider's theme, once
 * provisioned, restyles it while it is open.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/theme/ThemeTestManifest.xml")
class ThemeUtilTest {

    class MetaDataSettingAppComponentFactory : AppComponentFactory() {
        override fun instantiateApplication(cl: ClassLoader, className: String): Application {
            shadowOf(RuntimeEnvironment.systemContext.packageManager).getInternalMutablePackageInfo("com.vphone.android")
                .applicationInfo!!.metaData.putString("cz.dorvezo.component_factory", FormsTestApp.Factory::class.java.name)
            return super.instantiateApplication(cl, className)
        }
    }

    @Test
    fun theProvisionedThemeRestylesTheOpenScreens() {
        FormsTestApp.start()
        val screen = FormsTestApp.open(PreferencesActivity::class.java,
            Intent().putExtra("FORM_NAME", "settings").putExtra("LABEL", "@settings")).get()
        val preferences = FormsTestApp.find(screen.window.decorView) {
            it is TextView && it.text.toString() == screen.getString(R.string.preferences)
        } as TextView
        assertEquals("Settings", screen.title)
        assertTrue(screen.resources is ResourcesProvider)

        val zip = File(RuntimeEnvironment.getApplication().cacheDir, "theme.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("theme.xml"))
            it.write("<theme><colors><text>#ff112233</text></colors></theme>".toByteArray())
            it.putNextEntry(ZipEntry("rules.json"))
            it.write("""[{"textColor": "@text"}]""".toByteArray())
        }
        assertTrue(ThemeUtil.extract(zip))
        ThemeUtil.apply()
        EngineTestApp.idle()

        assertEquals(0xff112233.toInt(), preferences.currentTextColor)
    }
}
