package cz.dorvezo.contact;

import android.view.Menu;

import androidx.annotation.NonNull;

import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * Contains a set of helper methods allowing for working with the selectedContactSource.
 *
 * Important: There is a significant difference between {@link ContactFilter} and {@link ContactSource}.
 * {@link ContactFilter} is strictly UI side filter which allows for a wider variety of filters that just the ContactSource ID.
 */
public class ContactFilterHelper {

    /**
     * Populates Menu with Contact Filters supported for the current context.
     */
    public static void populateMenu(Menu menu) {
        // Menu item IDs are ContactFilter ordinals so filterFromMenuItemId can map them back.
        // Reordering the enum changes the IDs. A source not listed in this switch adds no item.
        for(ContactSource source : Instance.Contacts.getSources()) {
            switch (source) {
                case ADDRESS_BOOK:
                    menu.add(0, ContactFilter.ADDRESS_BOOK.ordinal(), 0, ContactSource.ADDRESS_BOOK.getLabel());
                    break;
                case BROADSOFT:
                    menu.add(0, ContactFilter.BROADSOFT.ordinal(), 0, ContactSource.BROADSOFT.getLabel());
                    break;
                case DAV:
                    menu.add(0, ContactFilter.DAV.ordinal(), 0, ContactSource.DAV.getLabel());
                    break;
                case WEB_SERVICE:
                    menu.add(0, ContactFilter.WEB_SERVICE.ordinal(), 0, ContactSource.WEB_SERVICE.getLabel());
                    break;
                case OFFICE365:
                    menu.add(0, ContactFilter.OFFICE365.ordinal(), 0, ContactSource.OFFICE365.getLabel());
                    break;
                case GOOGLE:
                    menu.add(0, ContactFilter.GOOGLE.ordinal(), 0, ContactSource.GOOGLE.getLabel());
                    break;
                case MOCKUP:
                    menu.add(0, ContactFilter.MOCKUP.ordinal(), 0, ContactSource.MOCKUP.getLabel());
                    break;
            }
        }
        // Same condition as isSmartContactsEnabled(): the smart filter is offered only when it is
        // enabled and has at least one entry.
        if (Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0) {
            menu.add(0, ContactFilter.SMART_CONTACT.ordinal(), 0, ContactFilter.getSmartContactsLabel());
        }
    }

    /**
     * Returns {@link ContactFilter} for the {@link MenuItem} ID. Using {@link Menu} populated
     * by {@link #populateMenu(Menu)} will guarantee the {@link MenuItem} IDs can be successfully resolved.
     *
     * @param itemId a {@link MenuItem#getItemId()}
     */
    public static ContactFilter filterFromMenuItemId(int itemId) {
        // itemId must be a ContactFilter ordinal. Any other ID throws
        // ArrayIndexOutOfBoundsException.
        return ContactFilter.values()[itemId];
    }

    /**
     * Returns currently selected contactFilter. The selected ContactFilter is automatically checked
     * and changed to another, valid corresponding choice in case the ContactFilter stored in config
     * is no longer available.
     */
    public static ContactFilter getCurrentContactFilter() {
        // A stored value that is unknown or no longer valid is replaced by resetFilterSelection(),
        // which also saves the new choice.
        final ContactFilter contactFilter = ContactFilter.from(
                GuiContext.instance().selectedContactFilter.get()
        );
        if (contactFilter != null && isFilterValid(contactFilter)) {
            return contactFilter;
        }
        return resetFilterSelection();
    }

    /**
     * Changes the ContactFilter used for filtering contacts by the app.
     */
    public static void setCurrentContactFilter(@NonNull ContactFilter contactFilter) {
        // Saves the filter's value field, not its ordinal, so the stored setting is independent of
        // the enum order.
        GuiContext.instance().selectedContactFilter.set(contactFilter.value);
    }

    /**
     * Resets the contact filter selection resetting it to the first available contact filter choice. Returns
     * the selected contact filter.
     */
    public static ContactFilter resetFilterSelection() {
        final ContactSource contactSource = getAnyContactSource();

        // With no sources nothing is saved and null is returned, so getCurrentContactFilter() can
        // return null.
        if (contactSource == null) {
            return null;
        }
        ContactFilter selectedContactFilter;
        switch (contactSource) {
            case BROADSOFT:
                selectedContactFilter = ContactFilter.BROADSOFT;
                break;
            case DAV:
                selectedContactFilter = ContactFilter.DAV;
                break;
            case WEB_SERVICE:
                selectedContactFilter = ContactFilter.WEB_SERVICE;
                break;
            case OFFICE365:
                selectedContactFilter = ContactFilter.OFFICE365;
                break;
            case GOOGLE:
                selectedContactFilter = ContactFilter.GOOGLE;
                break;
            case MOCKUP:
                selectedContactFilter = ContactFilter.MOCKUP;
                break;
            // ADDRESS_BOOK and any source not listed above map to the address book filter. A reset
            // never selects the smart filter.
            default:
                selectedContactFilter = ContactFilter.ADDRESS_BOOK;
                break;
        }

        setCurrentContactFilter(selectedContactFilter);
        return selectedContactFilter;
    }

    /**
     * Confirms that the provided contact filter is considered valid. Returns true, if it is valid.
     * False if not.
     *
     * Any validity check should be performed centralized through this method.
     */
    public static boolean isFilterValid(ContactFilter contactFilter) {
        // The smart filter depends only on smart contacts being available. Any other filter needs
        // an underlying source that is currently available.
        if (contactFilter.isSmartContactFilter()) {
            return isSmartContactsEnabled();
        }
        if (contactFilter.getUnderlyingContactSource() == null) {
            return false;
        }
        return isValidContactSource(contactFilter.getUnderlyingContactSource());
    }

    /**
     * Returns the currently selected contact source.
     *
     * @deprecated Use {@link #getCurrentContactFilter()} instead.
     */
    @Deprecated
    private static ContactSource getSelectedSource() {
        final ContactSource contactSource = ContactSource.from(GuiContext.instance().selectedContactSource.get());
        // Falls back to the first available source, which is null when there are none.
        return isValidContactSource(contactSource) ? contactSource : getAnyContactSource();
    }

    /**
     * Returns the first available contact source in the list of contact sources.
     */
    private static ContactSource getAnyContactSource() {
        final ContactSource[] contactSources = Instance.Contacts.getSources();

        // "First" follows the order returned by getSources().
        return contactSources.length == 0 ? null : contactSources[0];
    }

    /**
     * Checks whether the provided value is among current contact sources or not. Only contact sources
     * that are available are considered as potential selection. Any other contact source is discarded
     * and hence returns false (considered invalid).
     */
    public static boolean isValidContactSource(ContactSource contactSource) {
        return CollectionUtil.contains(Instance.Contacts.getSources(), contactSource);
    }

    public static boolean isAddressBookEnabled() {
        return CollectionUtil.contains(Instance.Contacts.getSources(), ContactSource.ADDRESS_BOOK);
    }

    public static boolean isSmartContactsEnabled() {
        return Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0;
    }

    public static boolean isMultipleContactSources() {
        // Smart contacts count as an extra choice, so one source plus smart contacts is still
        // multiple.
        return Instance.Contacts.getSources().length > 1 || isSmartContactsEnabled();
    }
}
