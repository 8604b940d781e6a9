package cz.dorvezo.contact;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * What the contact screens show: the contacts of one source, or the smart contacts (the app's own
 * users among them). A filter shares its value with its source.
 */
public enum ContactFilter {
    ADDRESS_BOOK(ContactSource.ADDRESS_BOOK),
    BROADSOFT(ContactSource.BROADSOFT),
    DAV(ContactSource.DAV),
    WEB_SERVICE(ContactSource.WEB_SERVICE),
    OFFICE365(ContactSource.OFFICE365),
    GOOGLE(ContactSource.GOOGLE),
    MOCKUP(ContactSource.MOCKUP),
    SMART_CONTACT(null);

    /**
     * Only SMART_CONTACT has no source, so it gets its own value. That value must differ from
     * every source value, or from() returns the first match.
     */
    private static final String SMART_CONTACT_VALUE = "smartContact";

    public final String value;
    @Nullable
    private final ContactSource mSource;

    ContactFilter(@Nullable ContactSource source) {
        mSource = source;
        value = source == null ? SMART_CONTACT_VALUE : source.value;
    }

    /**
     * @return the filter of this value, or null when there is none
     */
    @Nullable
    public static ContactFilter from(String value) {
        // A linear search over the few constants. An unknown or null value gives null.
        for (ContactFilter filter : values())
            if (filter.value.equals(value))
                return filter;
        return null;
    }

    public String getLabel() {
        // Resources are looked up at each call, not cached.
        return mSource == null ? getSmartContactsLabel() : mSource.getLabel();
    }

    public boolean isSmartContactFilter() {
        return this == SMART_CONTACT;
    }

    @Nullable
    public ContactSource getUnderlyingContactSource() {
        return mSource;
    }

    public static String getSmartContactsLabel() {
        return AndroidUtil.getResources().getString(R.string.smart_contacts);
    }
}
