package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.contact.Contact
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactId
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.softphone.message.data.Participant

/**
 * Lets the user of the activity pick contacts (or numbers) in the [ContactPickerActivity]. Made
 * while the activity is created, as it registers for the picker's result.
 */
class ContactPicker(activity: ComponentActivity) {

    /**
     * @param default the participants picked already
     * @param maxPickCount how many may be picked
     * @param includeSources the contact sources to pick from
     * @param includeNumbers what the contacts shown must have
     */
    data class ContactPickerConfig(
        val default: List<Participant> = emptyList(),
        val maxPickCount: Int = 1,
        val includeSources: Set<ContactSource> = ContactSource.values().toSet(),
        val includeNumbers: Set<ContactLoader.ContentFilter> = emptySet()
    )

    /**
     * The callback of the pick now open. There is at most one, and it is called once.
     */
    private var pending: ((List<Participant>?) -> Unit)? = null

    /**
     * The pending callback is cleared before it is called, so a callback that starts a new pick is
     * not itself cancelled with null.
     */
    private val launcher = activity.registerForActivityResult(Contract()) { picked ->
        val callback = pending
        pending = null
        callback?.invoke(picked)
    }

    /**
     * Opens the picker; [callback] gets the participants picked, or null when the user went back.
     * A pick still open is cancelled.
     */
    fun pickContacts(config: ContactPickerConfig, callback: (List<Participant>?) -> Unit) {
        // A pick still open gets null, as if the user went back, before the new one takes its
        // place.
        pending?.invoke(null)
        pending = callback
        launcher.launch(config)
    }

    class Contract : ActivityResultContract<ContactPickerConfig, List<Participant>?>() {
        override fun createIntent(context: Context, input: ContactPickerConfig): Intent =
            Intent(context, ContactPickerActivity::class.java)
                .putParticipants(input.default)
                .putExtra(EXTRA_MAX_PICK_COUNT, input.maxPickCount)
                .putExtra(EXTRA_SOURCES, input.includeSources.map { it.value }.toTypedArray())
                .putExtra(EXTRA_CONTENT_FILTERS, input.includeNumbers.map { it.name }.toTypedArray())

        /**
         * Anything but RESULT_OK with data counts as going back.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<Participant>? =
            if (resultCode == Activity.RESULT_OK && intent != null) intent.getParticipants() else null
    }

    /**
     * putParticipants writes three arrays read by the same index. A participant at position -1
     * stores the contact's first number and keeps -1 as its position. A contact with no id stores
     * "" as its contact.
     */
    companion object {
        const val EXTRA_MAX_PICK_COUNT = "max_pick_count"
        const val EXTRA_SOURCES = "sources"
        const val EXTRA_CONTENT_FILTERS = "content_filters"
        private const val EXTRA_CONTACT_IDS = "contact_ids"
        private const val EXTRA_NUMBERS = "numbers"
        private const val EXTRA_POSITIONS = "positions"

        /**
         * Puts the participants in the intent: each as its contact (source and id, empty for a
         * number not in the contacts), its number and the index of the number among the contact's.
         */
        fun Intent.putParticipants(participants: List<Participant>): Intent = this
            .putExtra(EXTRA_CONTACT_IDS, participants.map { p -> p.contact.contactId?.let { "${it.source.value}:${it.id}" } ?: "" }.toTypedArray())
            .putExtra(EXTRA_NUMBERS, participants.map { p -> p.contact.phones.getOrNull(maxOf(p.numberPosition, 0))?.uri ?: "" }.toTypedArray())
            .putExtra(EXTRA_POSITIONS, participants.map { it.numberPosition }.toIntArray())

        fun Intent.getParticipants(): List<Participant> {
            // If any of the three arrays is missing, there are no participants at all.
            val ids = getStringArrayExtra(EXTRA_CONTACT_IDS) ?: return emptyList()
            val numbers = getStringArrayExtra(EXTRA_NUMBERS) ?: return emptyList()
            val positions = getIntArrayExtra(EXTRA_POSITIONS) ?: return emptyList()
            // The split is limited to two parts, so an id holding colons stays whole: "s:a:b"
            // gives source "s" and id "a:b".
            return ids.indices.mapNotNull { i ->
                val record = ids[i].split(":", limit = 2).takeIf { it.size == 2 }
                    ?.let { (source, id) -> ContactSource.from(source)?.let { Instance.Contacts.get(ContactId(it, id)) } }
                when {
                    // A contact still found in the engine's contacts keeps its stored position.
                    // Otherwise a stored number becomes a new contact at position 0, and an entry
                    // with neither is dropped.
                    record != null -> Participant(Contact(record), positions[i])
                    numbers[i].isNotEmpty() -> Participant(Contact.create(numbers[i]), 0)
                    else -> null
                }
            }
        }
    }
}
