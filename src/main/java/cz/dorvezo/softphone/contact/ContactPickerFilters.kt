/*
 * Works out which contact filters the picker may offer, keeps the saved filter selection inside
 * that set, and fills a menu with one item per offered filter. The allowed set is rebuilt on every
 * call from the given contact sources. Sources with no matching filter, or whose filter
 * ContactFilterHelper rejects, are dropped. Menu item ids are filter ordinals, which
 * filterFromMenuItemId maps back to filters.
 */
package cz.dorvezo.softphone.contact

import android.view.Menu
import cz.dorvezo.contact.ContactFilter
import cz.dorvezo.contact.ContactFilterHelper
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.contacts.ContactSource

class ContactPickerFilters(private val contactSources: Set<ContactSource> = ContactSource.values().toSet()) {

    private fun getAllowedFilters(): List<ContactFilter> = contactSources
        .mapNotNull { ContactFilter.from(it.value) }
        .filter { ContactFilterHelper.isFilterValid(it) }

    fun getCurrent(): ContactFilter? {
        val selected = ContactFilterHelper.getCurrentContactFilter()
        // An invalid saved filter is replaced by the first allowed one, which is also stored. If
        // none is allowed, null comes back and the saved selection stays unchanged.
        return if (!selected.isValid()) {
            tryResetFilterSelection()
        } else {
            selected
        }
    }

    /**
     * Filters are compared by value, so a saved filter counts as allowed when any allowed filter
     * has the same value.
     */
    fun ContactFilter.isValid() : Boolean = getAllowedFilters().any { value == it.value }

    /**
     * True only when this picker allows more than one source and the helper also reports several
     * sources.
     */
    fun isMultipleContactSources() : Boolean = getAllowedFilters().size > 1 && ContactFilterHelper.isMultipleContactSources()

    fun populateMenu(menu: Menu) {
        getAllowedFilters().forEach {
            // Each item id is the ordinal of the filter for its source, and sources not listed
            // here add no item.
            when (it.underlyingContactSource) {
                ContactSource.ADDRESS_BOOK ->
                    menu.add(Menu.NONE, ContactFilter.ADDRESS_BOOK.ordinal, Menu.NONE, ContactSource.ADDRESS_BOOK.label)
                ContactSource.BROADSOFT ->
                    menu.add(Menu.NONE, ContactFilter.BROADSOFT.ordinal, Menu.NONE, ContactSource.BROADSOFT.label)
                ContactSource.DAV ->
                    menu.add(Menu.NONE, ContactFilter.DAV.ordinal, Menu.NONE, ContactSource.DAV.label)
                ContactSource.WEB_SERVICE ->
                    menu.add(Menu.NONE, ContactFilter.WEB_SERVICE.ordinal, Menu.NONE, ContactSource.WEB_SERVICE.label)
                ContactSource.OFFICE365 ->
                    menu.add(Menu.NONE, ContactFilter.OFFICE365.ordinal, Menu.NONE, ContactSource.OFFICE365.label)
                ContactSource.GOOGLE ->
                    menu.add(Menu.NONE, ContactFilter.GOOGLE.ordinal, Menu.NONE, ContactSource.GOOGLE.label)
                ContactSource.MOCKUP ->
                    menu.add(Menu.NONE, ContactFilter.MOCKUP.ordinal, Menu.NONE, ContactSource.MOCKUP.label)
                else -> return@forEach
            }
        }

        // The smart contacts item is added after the source items, and only when the feature is
        // enabled and its list is not empty.
        if (Instance.Contacts.Smart.isEnabled()) {
            val smartContactsList = Instance.Contacts.Smart.list()
            if (smartContactsList.isNotEmpty()) {
                menu.add(Menu.NONE, ContactFilter.SMART_CONTACT.ordinal, Menu.NONE, ContactFilter.getSmartContactsLabel())
            }
        }
    }

    fun filterFromMenuItemId(sourceId: Int): ContactFilter {
        // The id is used directly as an index into ContactFilter.values(), so it must be an
        // ordinal set by populateMenu. An out-of-range id throws.
        return ContactFilter.values()[sourceId]
    }

    private fun tryResetFilterSelection(): ContactFilter? {
        return findValidFilter()?.also {
            ContactFilterHelper.setCurrentContactFilter(it)
        }
    }

    private fun findValidFilter(): ContactFilter? = getAllowedFilters().firstOrNull()
}
