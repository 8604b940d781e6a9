package cz.dorvezo.ringtone

import android.net.Uri

import cz.dorvezo.contact.Contact
import cz.dorvezo.content.GuiContext
import cz.dorvezo.data.RingtoneItem
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.support.Listeners

internal class CallRingingTones(listeners: Listeners) : Listeners.OnCallStateChanged {

    // Ringtone chosen for each ringing call, keyed by event id
    private val ringingTones = mutableMapOf<Long, RingtoneItem?>()

    private var defaultRingtone: RingtoneItem? = null

    init {
        listeners.register(this)
    }

    override fun onCallStateChanged(call: CallEvent, state: Call.State) {
        if (call.direction == Event.DIRECTION_INCOMING) {
            if (!shouldRing(call)) {
                // Drops the cached tone once the call is neither trying nor ringing.
                ringingTones.remove(call.eventId)
            }

            if (ringingTones.isEmpty()) {
                // There is nothing to cache the default ringtone for, so forget the possibly outdated settings
                // and get a fresh new one if the need arises
                defaultRingtone = null
            }
        }
    }

    fun findRingtone(call: CallEvent): RingtoneItem? {
        if (!shouldRing(call)) {
            return null
        }

        // Any notification value other than "0" suppresses the ringtone; a null stream throws
        // IllegalStateException.
        checkNotNull(call.stream).getAttribute("notification")?.let { notification ->
            if (notification != "0") {
                // Do not play any ringtone
                return null
            }
        }

        // Loaded before any lookup, because queryRingtone returns this value for "default"; kept
        // until no incoming call rings.
        if (defaultRingtone == null) {
            defaultRingtone = RingtoneHandler.getInstance().defaultTone
        }

        // Return the previously chosen ringtone (can be null)
        if (ringingTones.contains(call.eventId)) {
            // A cached null is returned as well, so a failed lookup is not repeated for the same
            // call.
            return ringingTones[call.eventId]
        }

        val foundRingtone = findContactRingtone(call) ?: getSelectedRingtone(call) ?: return null

        if (foundRingtone.isSilent) {
            return null
        }

        // Uri resources are used as they are; others are opened as a descriptor, and a missing one
        // yields null.
        val ringingTone = if (foundRingtone.resource is Uri) {
            // no need to prepare the fd yet
            foundRingtone
        } else {
            val fd = RingtoneHandler.getInstance().getRingtoneFd(foundRingtone.resource.toString())
            if (fd != null) RingtoneItem(foundRingtone.title, fd) else null
        }

        ringingTones[call.eventId] = ringingTone

        return ringingTone
    }

    private fun queryRingtone(filename: String?): RingtoneItem? {
        if (filename.isNullOrEmpty()) {
            return null
        }

        // If selected is default, return default ringtone rather than query it
        if (filename == "default") {
            return defaultRingtone
        }

        return RingtoneHandler.getInstance().queryRingtone(
            1,
            filename
        )
    }

    private fun getSelectedRingtone(call: CallEvent): RingtoneItem? {
        val account = requireNotNull(Instance.Registration.getAccount(call.accountId))
        val accountTone = account.getString("ringtones")

        val guiContext = GuiContext.instance()
        // The account's own ringtone wins; an empty one falls back to the global setting.
        val ringTone = accountTone.ifEmpty { guiContext.ringTone.get() }

        return queryRingtone(ringTone) ?: defaultRingtone
    }

    private fun findContactRingtone(call: CallEvent): RingtoneItem? {
        val remoteContactId = call.remoteUser?.contactId ?: return null
        if (remoteContactId.id.isNullOrEmpty()) {
            return null
        }

        val contact = Contact(requireNotNull(Instance.Contacts.get(remoteContactId)))

        val accountTone = contact.appRingtone
        // The app-specific contact tone takes precedence over the contact's ringtone.
        val ringtone = if (accountTone.isNullOrEmpty()) contact.ringtone else accountTone

        return queryRingtone(ringtone)
    }

    /**
     * Whether to play ringtone for a given call.
     */
    private fun shouldRing(call: CallEvent) =
        when (Instance.Calls.getState(call)) {
            Call.State.IncomingTrying, Call.State.IncomingRinging -> true
            else -> false
        }
}
