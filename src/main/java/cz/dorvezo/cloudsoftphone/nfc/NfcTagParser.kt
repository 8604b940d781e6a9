/*
 * Turns an NFC discovery intent into CloudAccount entries. parseIntent gathers results from an
 * NDEF-discovered path and a tech-discovered path. Each path reads the NDEF messages extra and
 * keeps only NdefMessage instances. Every record payload is then decoded as UTF-8 text and handed
 * to CloudAccount.parse.
 */
package cz.dorvezo.cloudsoftphone.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import cz.dorvezo.deeplink.entity.CloudAccount

/**
 * Parses NDEF messages from NFC tags in the app
 */
object NfcTagParser {
    /**
     * Parses the intent for NDEF messages and returns a list of parsed CloudAccounts.
     */
    @JvmStatic
    fun parseIntent(intent: Intent): List<CloudAccount> = buildList {
        // Both helpers check the intent action first, so for any one intent at most one of these
        // two calls adds anything.
        addAll(parseNDef(intent))
        addAll(parseTech(intent))
    }

    private fun parseNDef(intent: Intent): List<CloudAccount> {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED != intent.action) return emptyList()

        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)

        // A missing or empty extra gives an empty list rather than an error.
        if (rawMessages.isNullOrEmpty()) {
            return emptyList()
        }

        // Array entries that are not NdefMessage are dropped silently by the safe cast.
        return parseMessages(rawMessages.mapNotNull { it as? NdefMessage })
    }

    private fun parseTech(intent: Intent): List<CloudAccount> {
        // Tech-discovered intents are read through the same NDEF messages extra, so a tech tag
        // that carries no NDEF content gives an empty list.
        if (NfcAdapter.ACTION_TECH_DISCOVERED != intent.action) return emptyList()

        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)

        if (rawMessages.isNullOrEmpty()) {
            return emptyList()
        }

        return parseMessages(rawMessages.mapNotNull { it as? NdefMessage })
    }


    /**
     * Records are flattened across all messages in order, and a record that yields null is
     * skipped: a tag with three records, one of them empty, gives at most two accounts.
     */
    private fun parseMessages(messages: List<NdefMessage>): List<CloudAccount> = buildList {
        messages.forEach { message ->
            message.records.forEach { record ->
                parseRecord(record)?.let(::add)
            }
        }
    }

    private fun parseRecord(record: NdefRecord): CloudAccount? {
        val data = record.payload
        if (data == null || data.isEmpty()) {
            return null
        }
        // The whole payload is decoded as UTF-8 without looking at the record's type, and the text
        // goes straight to CloudAccount.parse.
        val stringData = data.toString(Charsets.UTF_8)
        return CloudAccount.parse(stringData)
    }
}
