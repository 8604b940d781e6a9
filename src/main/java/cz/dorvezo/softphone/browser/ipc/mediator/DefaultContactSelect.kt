/*
 * Bridges an IPC contact-selection request to the contact picker. The request contract becomes a
 * picker config, and its preselected parties are converted into participants. The picked
 * participants are converted back into stream parties for the native callback. The callback runs
 * inside use, so it is closed once either the selection or the cancellation has been delivered.
 */
package cz.dorvezo.softphone.browser.ipc.mediator

import cz.dorvezo.contact.Contact
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactSource
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.softphone.contact.ContactLoader
import cz.dorvezo.softphone.contact.ContactPicker
import cz.dorvezo.softphone.contact.NativeContactsCallback
import cz.dorvezo.softphone.contact.NativeContactsContract
import cz.dorvezo.softphone.message.data.Participant
import kotlin.math.max

/**
 * Implements [IPCCapability.ContactSelect] by utilizing AC2's native contact picker.
 */
class DefaultContactSelect(
    private val contactPicker: ContactPicker
) : IPCCapability.ContactSelect {

    override fun onContactSelect(
        contract: NativeContactsContract,
        callback: NativeContactsCallback
    ) {
        val config = getConfig(contract)
        // A null list means the picker returned no selection and is reported as cancellation. An
        // empty non-null list still goes to onContactsSelected.
        contactPicker.pickContacts(config) { picked: List<Participant>? ->
            callback.use {
                if (picked != null) {
                    it.onContactsSelected(picked.toStreamParties())
                } else {
                    it.onSelectionCanceled()
                }
            }
        }
    }

    private fun getConfig(contract: NativeContactsContract): ContactPicker.ContactPickerConfig {
        // Only multiple selection uses the contract's maximum, otherwise one contact. Source
        // identifiers that ContactSource.from cannot map are dropped. The number filter set stays
        // empty when neither URI nor cloud username is requested.
        return ContactPicker.ContactPickerConfig(
            default = contract.defaultSelection.toParticipants(),
            maxPickCount = if (contract.allowMultipleSelection) contract.maxNumberOfContactsToPick else 1,
            includeSources = contract.allowedContactSourcesArray.mapNotNull { ContactSource.from(it) }
                .toSet(),
            includeNumbers = buildSet {
                if (contract.shouldReturnUri) {
                    add(ContactLoader.ContentFilter.HasPhoneNumber)
                }
                if (contract.shouldReturnCloudUsername) {
                    add(ContactLoader.ContentFilter.HasCloudUsername)
                }
            },
        )
    }

    private fun List<Participant>.toStreamParties(): Array<StreamParty> {
        return map {
            // A negative number position such as -1 is clamped to 0, so the first phone is used. A
            // contact with no phones gives a null URI through getOrNull.
            val uri =
                it.contact.phones.getOrNull(max(it.numberPosition, 0))?.uri
            val username = it.contact.cloudUsername
            (when {
                username != null -> StreamParty(username)
                uri != null -> StreamParty(uri)
                else -> StreamParty().also { party ->
                    party.contactId = it.contact.contactId
                }
            }).match(null)
        }.toTypedArray()
    }

    private fun Array<StreamParty>.toParticipants(): List<Participant> {
        return mapNotNull {
            // Parties without a contact id, or whose id does not resolve in Instance.Contacts, are
            // skipped.
            val contactId = it.match(null).contactId ?: return@mapNotNull null
            val contact = Contact(
                Instance.Contacts.get(contactId) ?: return@mapNotNull null
            )
            Participant(
                contact,
                if (contact.phones.isNotEmpty()) {
                    // indexOfFirst gives -1 when no phone matches the current transport URI, and
                    // max turns that into 0. A contact with no phones gets -1.
                    max(
                        contact.phones.indexOfFirst { number -> number.uri == it.currentTransportUri },
                        0
                    )
                } else {
                    -1
                }
            )
        }
    }
}
