package cz.dorvezo.forms

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.gui.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The settings as a user opens them: the app provisioned with two accounts, started at home, its settings command. */
object Settings {
    fun open(): Activity {
        // The settings command is in the menu of the home activity.
        shadowOf(AppStart.startProvisioned(AppStart.PROVISIONING)).clickMenuItem(R.id.settings)
        return next().get()
    }

    /** opens the settings item that shows the text */
    fun Activity.open(text: String): ActivityController<out Activity> {
        tap(text)
        return next()
    }

    /** starts the activity started last, as the system would */
    fun next(): ActivityController<out Activity> =
        AppStart.controller(shadowOf(AppStart.app).nextStartedActivity).also { AppStart.idle() }

    /** taps the view that shows the text, or the nearest of its parents that takes taps */
    fun Activity.tap(text: String) = window.decorView.tap(text)

    fun View.tap(text: String) {
        val view = find(this) { it is TextView && it.text.toString() == text } ?: throw AssertionError("No view shows \"$text\"")
        // The matching text view itself may not take taps. first() throws when no parent does
        // either.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        AppStart.idle()
    }

    fun find(view: View, test: (View) -> Boolean): View? {
        // Only shown views match. A hidden match is passed over, but its children are still
        // searched, depth-first in child order.
        if (test(view) && view.isShown) return view
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), test) } }
    }
}
