/*
 * Drives the custom dial action screens under Robolectric, from the settings list through the edit
 * screen into the number rewriting rules screen, and checks what lands in the engine's dial action
 * storage. The rules screen is started for a result, so the test launches it by hand and hands its
 * result intent back to the edit screen. Both screens are recreated midway to show their state
 * survives. The first test then posts a call carrying the saved action and reads the rewritten
 * number. The second test seeds storage directly and renames the stored action.
 */
package cz.dorvezo.forms

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.dorvezo.ali.Xml
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.forms.Settings.open
import cz.dorvezo.forms.Settings.tap
import cz.dorvezo.forms.activity.RuleSelectionDialog
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.data.DialActionItem
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialActionRewritingTest {

    /** picks the rule item of the title in the rule selection sheet */
    private fun FragmentActivity.pick(title: String) {
        // If no sheet is showing under this tag, the cast of null throws and the test fails here
        // rather than tapping in the wrong window.
        val sheet = supportFragmentManager.findFragmentByTag(RuleSelectionDialog::class.java.simpleName) as RuleSelectionDialog
        // Rule items sit in the sheet's own dialog window, not the activity's, so the tap must
        // search the dialog's decor view.
        sheet.requireDialog().window!!.decorView.tap(title)
    }

    @Test
    fun customDialActionRewritesTheNumberItDials() {
        // The list handle is kept so it can be resumed at the end to reload the list from storage.
        val list = Settings.open().open("Custom dial actions")
        Settings.find(list.get().window.decorView) { it is FloatingActionButton }!!.performClick()
        val edit = Settings.next().get() as FragmentActivity
        edit.findViewById<EditText>(R.id.title).setText("Via access number")

        // Robolectric records but does not run the started activity, so the request is taken from
        // the shadow and launched explicitly; `var` because recreation replaces the activity.
        edit.findViewById<android.view.View>(R.id.number_rewriting).performClick()
        val request = shadowOf(edit).nextStartedActivityForResult
        var rules = AppStart.launch(request.intent).also { AppStart.idle() } as FragmentActivity
        rules.tap("Add")
        rules.tap("Add condition")
        // Each Add condition or Add action opens the selection sheet that `pick` reads.
        rules.pick("Starts with")
        rules.tap("Add action")
        // the user turns the phone while picking the action: the rule and its pick are kept
        rules = AppStart.recreate(rules) as FragmentActivity
        // This pick runs on the recreated activity, so the sheet must have been restored under the
        // same tag.
        rules.pick("Strip prefix")
        rules.tap("Add action")
        rules.pick("Add prefix")
        rules.tap("Add action")
        rules.pick("Call through")
        // the parameters, in the order of the items: the prefix condition's, the added prefix, the access number
        for (param in listOf("00", "+", "555")) {
            (Settings.find(rules.window.decorView) { it is EditText && it.text.isEmpty() } as EditText).setText(param)
        }
        // Done only sets the rules screen's result intent; the next line delivers it for the
        // original request, since the two activities are linked only through what the test passes.
        shadowOf(rules).clickMenuItem(R.id.action_done)
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(rules).resultIntent)
        // and turns it again back in the edit screen: the rules it got are kept
        shadowOf(AppStart.recreate(edit)).clickMenuItem(R.id.action_done)

        // Exactly one action is stored, so index 0 is the one just created.
        assertEquals(1, Instance.Storage.DialAction.getActionCount())
        val item = Instance.Storage.DialAction.getActionItem(0)
        assertEquals("Via access number", item.displayName)
        list.resume()
        Settings.find(list.get().window.decorView) { it is android.widget.TextView && it.text == "Via access number" }!!

        val call = CallEvent().apply {
            addRemoteUser(RemoteUser("00420123456"))
            // The action travels as a JSON dial action set under the `dialAction` transient; the
            // assertion below shows posting the event applies it.
            transients["dialAction"] = DialActionSet.dialActionSetForDialAction(DialAction(item.id)).asJson()
        }
        Instance.Events.post(call)
        // Trace for 00420123456: the starts-with condition on 00 matches, strip prefix leaves
        // 420123456, add prefix gives +420123456, and call through puts 555 and a comma in front.
        assertEquals("555,+420123456", call.getRemoteUser(0).transportUri)
    }

    @Test
    fun dialActionIsRenamedInItsEditScreen() {
        val settings = Settings.open()
        // a dial action the user made earlier
        Instance.Storage.DialAction.saveActionItem(DialActionItem(MergeableNodeAttributes.gui()).apply {
            mergeValue("displayName", "UK mobiles")
            mergeValue(Xml.parse("<rewriting><rule><conditions/><actions><action type=\"callThrough\" param=\"555\"/></actions></rule></rewriting>".byteInputStream()), MergeableNodeAttributes.gui())
        })
        val list = settings.open("Custom dial actions")
        list.get().tap("UK mobiles")
        val edit = Settings.next().get() as AppCompatActivity
        val title = edit.findViewById<EditText>(R.id.title)
        // the user sees the title below the action bar, and changes it
        assertTrue(IntArray(2).also(title::getLocationInWindow)[1] >= edit.supportActionBar!!.height)
        title.setText("UK mobile numbers")
        shadowOf(edit).clickMenuItem(R.id.action_done)

        assertEquals("UK mobile numbers", Instance.Storage.DialAction.getActionItem(0).displayName)
        // Pausing and resuming the list makes it reload, so the renamed title must come from
        // storage.
        list.pause().resume()
        Settings.find(list.get().window.decorView) { it is android.widget.TextView && it.text == "UK mobile numbers" }!!
    }
}
