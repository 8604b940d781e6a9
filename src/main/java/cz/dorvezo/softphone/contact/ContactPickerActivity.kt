/*
 * Lets the user pick contacts into a participant list and hands that list back to the caller as
 * the activity's result. When a contact has several numbers, the user picks one of them. onCreate
 * reads the pick limit, the earlier picks, the contact sources and the content filters, then
 * builds a ContactLoader and the view around them. Taps come back through the view's listener to
 * pick, which returns at once when at most one may be picked, or else grows the list up to the
 * limit and redraws it. The view reads the list through getCount and getParticipant; back cancels,
 * done returns the list.
 */
package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.app.Activity as AppActivity
import cz.dorvezo.contact.Contact
import cz.dorvezo.contact.ContactFilter
import cz.dorvezo.imageloader.ImageLoader
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.softphone.contact.ContactPicker.Companion.getParticipants
import cz.dorvezo.softphone.contact.ContactPicker.Companion.putParticipants
import cz.dorvezo.softphone.contact.mvxview.ContactPickerViewMvx
import cz.dorvezo.softphone.contact.mvxview.ContactPickerViewMvxImpl
import cz.dorvezo.softphone.contact.mvxview.ParticipantList
import cz.dorvezo.softphone.message.data.Participant

/**
 * Picks contacts for a [ContactPicker]: a tap on a contact picks it (one of its numbers, when it has
 * several), the toolbar's add button picks the number searched for. With one to pick it returns at
 * once, else when done.
 */
class ContactPickerActivity : AppActivity(), ContactPickerViewMvx.Listener, ParticipantList {
    private lateinit var view: ContactPickerViewMvx
    private lateinit var contactLoader: ContactLoader
    private val participants = mutableListOf<Participant>()
    /**
     * Read from the intent with 1 as the default; any value of 1 or less makes the first pick end
     * the activity (see pick).
     */
    private var maxPickCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maxPickCount = intent.getIntExtra(ContactPicker.EXTRA_MAX_PICK_COUNT, 1)
        // After a recreation the saved Intent holds the picks, so they win over the starting
        // intent's; they are added to a still empty list, so nothing is doubled.
        participants.addAll((savedInstanceState?.getParcelable<Intent>(STATE_PARTICIPANTS) ?: intent).getParticipants())
        // Source names that ContactSource.from cannot map are dropped, so an extra whose names all
        // fail yields an empty set; only a missing extra offers every source.
        val sources = intent.getStringArrayExtra(ContactPicker.EXTRA_SOURCES)?.mapNotNull { ContactSource.from(it) }?.toSet()
            ?: ContactSource.values().toSet()
        // valueOf throws IllegalArgumentException on a name that is not a ContentFilter constant,
        // so the extra must hold exact constant names.
        val contentFilters = intent.getStringArrayExtra(ContactPicker.EXTRA_CONTENT_FILTERS)
            ?.map { ContactLoader.ContentFilter.valueOf(it) } ?: emptyList()
        val filters = ContactPickerFilters(sources)
        contactLoader = ContactLoader(filters.getCurrent(), *contentFilters.toTypedArray())
        view = ContactPickerViewMvxImpl(layoutInflater, this, ImageLoader.create(this), contactLoader, filters)
        view.registerListener(this)
        setContentView(view.rootView)
        setSupportActionBar(view.supportActionBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Draws the restored or passed-in picks at once, before any tap.
        view.onParticipantsChanged(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored wrapped in an Intent, as the result carries them, so onCreate reads either the
        // same way with getParticipants.
        outState.putParcelable(STATE_PARTICIPANTS, Intent().putParticipants(participants))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean = view.onCreateOptionsMenu(menuInflater, menu)

    override fun onOptionsItemSelected(item: MenuItem): Boolean = view.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    /**
     * The view reads the picks through these two ParticipantList methods, with this activity
     * passed to onParticipantsChanged.
     */
    override fun getCount() = participants.size

    override fun getParticipant(position: Int) = participants[position]

    override fun onContactFilterSelected(contactFilter: ContactFilter) {
        contactLoader.setGuiFilter(contactFilter)
    }

    override fun onContactClicked(contact: Contact) {
        // With no number the participant gets position -1, with one number position 0; neither
        // case needs a dialog.
        if (contact.phones.size < 2) {
            pick(Participant(contact, if (contact.phones.isEmpty()) -1 else 0))
            return
        }
        // Several numbers: the dialog lists their URIs, and the index tapped becomes the
        // participant's number position.
        AlertDialog.Builder(this)
            .setTitle(contact.displayName)
            .setItems(contact.phones.map { it.uri }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                pick(Participant(contact, which))
            }
            .show()
    }

    private fun pick(participant: Participant) {
        // A pick counts as a duplicate only when both contacts have the same non-null contactId
        // and the same number position; e.g. number 1 of contact 7 picked twice is ignored, but
        // number 0 of it is still taken.
        if (participants.any { it.contact.contactId != null && it.contact.contactId == participant.contact.contactId
                    && it.numberPosition == participant.numberPosition })
            return
        // In single-pick mode the new pick replaces any earlier one, such as one passed in, and
        // the result is returned at once.
        if (maxPickCount <= 1) {
            participants.clear()
            participants.add(participant)
            onDoneClicked()
            return
        }
        // At the limit further picks are dropped silently; with maxPickCount 3 and three picks, a
        // fourth tap changes nothing.
        if (participants.size >= maxPickCount) return
        participants.add(participant)
        view.onParticipantsChanged(this)
    }

    override fun onDeleteParticipantClicked(participant: Participant) {
        participants.remove(participant)
        view.onParticipantsChanged(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back returns no participants, only RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDoneClicked() {
        setResult(Activity.RESULT_OK, Intent().putParticipants(participants))
        finish()
    }

    override fun onSearchQueryChanged(query: String) {
        // An empty query reloads the full list instead of searching for an empty string.
        if (query.isEmpty()) contactLoader.reloadContacts() else contactLoader.searchContacts(query, null)
    }

    private companion object {
        /** the picks so far, as the result would hand them on */
        const val STATE_PARTICIPANTS = "participants"
    }
}
