/*
 * Defines activity-result contracts that open the system contacts app to edit an existing contact
 * or insert a new one. Both report back only whether the user confirmed. They share the
 * interface's default onResult, so the Boolean is true only for RESULT_OK and the returned intent
 * is ignored. When inserting, the caller's address picks the field: a global phone number fills
 * the phone extra, and anything else becomes a SIP address data row.
 */
package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.contacts.ContactId
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress

interface ContactContract {

    fun onResult(resultCode: Int, intent: Intent?): Boolean {
        return resultCode == Activity.RESULT_OK
    }

    class EditContact : ActivityResultContract<ContactId, Boolean>(),
        ContactContract {
        /**
         * The id is appended to the system contacts content URI, so it must be a row id from that
         * provider.
         */
        override fun createIntent(context: Context, input: ContactId): Intent =
            Intent(
                Intent.ACTION_EDIT,
                ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    input.id.toLong()
                )
            )

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            onResult(resultCode, intent)
    }

    class AddContact : ActivityResultContract<String?, Boolean>(),
        ContactContract {
        override fun createIntent(context: Context, input: String?): Intent {
            val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
            }
            // A null input opens an empty insert form with nothing prefilled.
            if (input != null) {
                // The check runs on the resolved form of the address, but both branches store the
                // raw input.
                if (PhoneNumberUtils.isGlobalPhoneNumber(ResolvedPeerAddress(input).get())) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, input)
                } else {
                    val sipContentValues = ContentValues().apply {
                        put(
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
                        )
                        // DATA1 holds the insert_sip_uri string resource formatted with the raw
                        // input as its argument.
                        put(
                            ContactsContract.CommonDataKinds.Phone.DATA1,
                            context.getString(R.string.insert_sip_uri, input)
                        )
                    }
                    intent.putParcelableArrayListExtra(
                        ContactsContract.Intents.Insert.DATA,
                        arrayListOf(sipContentValues)
                    )
                }
            }
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            onResult(resultCode, intent)
    }
}
