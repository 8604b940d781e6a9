/*
 * Pages contacts for a scrolling list with optional alphabetical section headers. A single query
 * is held: either a contact query against the GUI filter's source, or a fixed array of smart
 * contact ids. Calling searchContacts, setGuiFilter or reloadContacts builds a new query and
 * passes it to reload, which clears every cached table, recomputes item counts and header
 * positions, and notifies the listener. After that, getItem fills a window of items around the
 * requested position through loadContacts, and the SectionIndexer methods answer from the section
 * tables that reload built.
 */
package cz.dorvezo.softphone.contact;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ContactLoader implements SectionIndexer {
    private static final Log LOG = new Log(ContactLoader.class);

    /** Number of loaded items before and after the requested */
    private static final int PREFETCH_SIZE_HALF = 50;
    /**
     * A window covers PREFETCH_SIZE positions starting half a window before the requested one; for
     * example, position 30 starts at 0 and position 200 starts at 150.
     */
    private static final int PREFETCH_SIZE = PREFETCH_SIZE_HALF * 2;

    /**
     * When false, positions map one-to-one to contacts, with no header rows and no section tables.
     */
    private final boolean mLoadSections;

    public interface Listener {
        void onLoaderItemsChanged();
    }

    public enum ContentFilter {
        HasPhoneNumber, HasCloudUsername
    }

    private Listener mListener;
    private final Set<ContentFilter> mContentFilters = new HashSet<ContentFilter>();
    private ContactFilter mGuiFilter;
    private String mSearchString;

    private LoaderQueryWrapper mQuery;
    /**
     * Counts header rows as well as contacts: with sections loaded, each non-empty section adds
     * its count plus one.
     */
    private int mItemCount;
    /** Number of contacts, not counting section headers. */
    private int mContactsCount;
    private ArrayList<ContactSection> mContactSections;
    private ArrayList<String> mAlphabetSections;
    /**
     * Keys are the item positions of header rows, in ascending order, which the binary search in
     * getSectionForPosition relies on.
     */
    private SparseArray<ContactSection> mItemIndexToSection;
    private SparseIntArray mSectionIndexToItemIndex;
    private Items mLoadedItems;

    /**
     * Orders smart contacts by display name with String.compareTo, so a null name sorts first and
     * the comparison is case-sensitive.
     */
    private final Comparator<ContactLoader.Item> mSmartContactComparator = (item1, item2) -> compare(item1.contact.getDisplayName(), item2.contact.getDisplayName());

    /**
     * A list row that is either a header (title text, no contact) or a contact; section holds the
     * index of the section the row belongs to.
     */
    public static class Item {
        public final String text;
        public Contact contact;
        private final int section;
        boolean isHeader;

        public Item(String text, int section) {
            this.text = text;
            this.contact = null;
            this.isHeader = true;
            this.section = section;
        }

        public Item(Contact contact, int section) {
            this.text = "";
            this.contact = contact;
            // A null contact turns this row into a header with empty text.
            this.isHeader = contact == null;
            this.section = section;
        }
    }

    public ContactLoader(boolean loadSections, ContactFilter guiFilter, ContentFilter... filters) {
        mContentFilters.addAll(Arrays.asList(filters));
        mLoadSections = loadSections;
        // Called last so that reload already sees the content filters and mLoadSections; a null
        // filter causes no reload, because mGuiFilter already starts out null.
        setGuiFilter(guiFilter);
    }

    public ContactLoader(ContactFilter guiFilter, ContentFilter... filters) {
        this(true, guiFilter, filters);
    }

    /**
     * Only replaces the filter set, and passing true drops HasCloudUsername too; the change
     * applies to the next query that gets built, since nothing reloads here.
     */
    public void setShowContactsWithoutNumber(boolean showContactsWithoutNumber) {
        final ContentFilter[] filters = showContactsWithoutNumber ? new ContentFilter[]{} : new ContentFilter[]{ContentFilter.HasPhoneNumber};
        mContentFilters.clear();
        mContentFilters.addAll(Arrays.asList(filters));
    }

    private ContactSource getContactSource() {
        // A null result makes buildQuery and reload give up, except under the smart filter, which
        // needs no source.
        if (mGuiFilter == null || !ContactFilterHelper.isFilterValid(mGuiFilter)) {
            return null;
        }
        return mGuiFilter.getUnderlyingContactSource();
    }

    public void searchContacts(final String query, Integer limit) {
        mSearchString = query;
        reload(buildQuery(query, limit));
    }

    /**
     * Returns null when there is no usable source and the filter is not smart. An empty text
     * yields every smart id, or a query with no id list. Otherwise each space-separated word must
     * match one of four fields, and all words are ANDed together; "jo sm" gives two Or groups.
     */
    private LoaderQueryWrapper buildQuery(final String query, Integer limit) {
        final ContactSource guiSource = getContactSource();
        final boolean isSmartContactsFilter = isSmartContactFilter();
        if (guiSource == null && !isSmartContactsFilter) {
            return null;
        }
        if (TextUtils.isEmpty(query)) {
            if (isSmartContactsFilter) {
                return LoaderQueryWrapper.fromSmartContactIds(Instance.Contacts.Smart.list());
            } else {
                return LoaderQueryWrapper.fromContactQuery(createQuery(null, mContentFilters));
            }
        } else {
            String[] queryWords = query.split(" ");
            IndexQuery.And and = new IndexQuery.And();
            if (!isSmartContactsFilter) {
                // Restricts matches to the GUI filter's source; smart contacts can come from any
                // source, so they skip this restriction.
                and.add(new IndexQuery.Exact("source", guiSource.value));
            }
            for (String word : queryWords) {
                IndexQuery.Or or = new IndexQuery.Or();
                //match name prefix
                or.add(new IndexQuery.Prefix("displayName", word));
                //match name prefix without diacritics
                or.add(new IndexQuery.Prefix("displayNameWithoutDiacritics", word));
                //match company prefix
                or.add(new IndexQuery.Prefix("company", word));
                or.add(new IndexQuery.Wildcard("contactEntries", "*" + word + "*"));
                and.add(or);
            }
            int softphoneSearchFlag = 0;
            // A null limit is sent as 0.
            IndexMatch[] searchResults = Instance.Contacts.search(and, limit == null ? softphoneSearchFlag : limit, true, query);

            if (isSmartContactsFilter) {
                // A result without a source field is logged and skipped, so its slot in this array
                // stays null.
                ContactId[] contactIds = new ContactId[searchResults.length];
                for (int i = 0; i < searchResults.length; i++) {
                    IndexMatch result = searchResults[i];
                    final String contactId = result.document.id;
                    String sourceAttribute;
                    final IndexDocument.Field sourceField = result.document.fields.get("source");
                    if (sourceField == null) {
                        LOG.error("Got null source field in search results!");
                        continue;
                    }
                    sourceAttribute = sourceField.value;
                    contactIds[i] = new ContactId(ContactSource.from(sourceAttribute), contactId);
                }
                // Keeps the smart list's order and checks each smart id against every search
                // result, so an id is added once for each result that equals it.
                ContactId[] smartContactIds = Instance.Contacts.Smart.list();
                ArrayList<ContactId> filtered = new ArrayList<>();
                for (ContactId i : smartContactIds) {
                    for (ContactId ii : contactIds) {
                        if (i.equals(ii)) {
                            filtered.add(i);
                        }
                    }
                }
                return LoaderQueryWrapper.fromSmartContactIds(filtered.toArray(new ContactId[0]));
            } else {
                // Sent back through createQuery so the content filters still apply to the matches;
                // when there are no matches the array is empty, and reload counts zero items.
                String[] ids = new String[searchResults.length];
                for (int i = 0; i < searchResults.length; i++) {
                    ids[i] = searchResults[i].document.id;
                }
                return LoaderQueryWrapper.fromContactQuery(createQuery(ids, mContentFilters));
            }
        }
    }

    //======================================================================
    public void setGuiFilter(ContactFilter guiFilter) {
        // Compares by reference, so passing the same filter instance does not reload; the search
        // string is also left as it was.
        if (mGuiFilter == guiFilter) {
            return;
        }
        mGuiFilter = guiFilter;
        reload(buildQuery(null, null));
    }

    public void reloadContacts() {
        // Clears the search and rebuilds the query for the whole source.
        mSearchString = null;
        reload(buildQuery(null, null));
    }

    //======================================================================
    public Item getItem(int position) {
        // A new window is loaded every time the position falls outside the current one, and the
        // old window is discarded.
        if (mLoadedItems == null || !mLoadedItems.hasItem(position)) {
            mLoadedItems = loadContacts(position);
        }
        Item item = (mLoadedItems == null) ? null : mLoadedItems.getItem(position);
        if (item == null) {
            LOG.error("Returning dummy item!");
            // A header placeholder, so callers never receive null, even when there is no source or
            // the window is empty.
            item = new Item("#", 0);
        }
        return item;
    }

    public int getCount() {
        return mItemCount;
    }

    public int getContactsCount() {
        return mContactsCount;
    }

    private ContactQuery createQuery(String[] ids, Set<ContentFilter> contentFilter) {
        final ContactQuery query = new ContactQuery();
        query.onlyWithPhoneNumbers = contentFilter.contains(ContentFilter.HasPhoneNumber);
        query.onlyWithCloudUsernames = contentFilter.contains(ContentFilter.HasCloudUsername);
        // Null ids are passed through unchanged; reload treats a null list as the full source and
        // an empty list as no results.
        query.ids = ids;
        return query;
    }


    //======================================================================
    private Items loadContacts(int position) {
        ArrayList<Item> items = new ArrayList<>();
        int indexOfFirst;
        // Smart contacts are loaded all at once and sorted whatever the position, so the window
        // always starts at 0.
        if (isSmartContactFilter()) {
            for (ContactId contactId : mQuery.getSmartContactIds()) {
                items.add(new Item(new Contact(Instance.Contacts.get(contactId)), 0));
            }
            items.sort(mSmartContactComparator);
            indexOfFirst = 0;
        } else {
            if (mLoadSections) {
                ContactSource source = getContactSource();
                if (source == null) {
                    return null;
                }
                // The iterator counts only contacts, so the first item position has to be
                // converted into a contact index by taking away the headers before it.
                indexOfFirst = Math.max(0, position - PREFETCH_SIZE_HALF);
                boolean isHeader = mItemIndexToSection.get(indexOfFirst) != null;
                int headersCount = getSectionForPosition(indexOfFirst);
                // If there are sections A(3) and B(2), their headers sit at 0 and 4. Starting at
                // header 4 gives section 1 and offset 1, so contact 3 comes next; starting at 5
                // gives offset 2, which is again contact 3.
                int offset = headersCount + (isHeader ? 0 : 1);
                ContactIterator it = Instance.Contacts.iterateAlphabetically(source, mQuery.contactQuery, indexOfFirst - offset, PREFETCH_SIZE);
                // Starts one lower on a header, because the loop adds one as soon as it reaches
                // that header.
                int section = headersCount - (isHeader ? 1 : 0);
                int index = indexOfFirst;
                // Walks positions in order, taking headers from the map and contacts from the
                // iterator, and stops at the first position that is neither. So the window holds
                // the requested contacts plus the headers between them, including a header
                // directly after the last contact.
                while (true) {
                    ContactSection contactSection = mItemIndexToSection.get(index);
                    if (contactSection != null) {
                        section++;
                        items.add(new Item(contactSection.title, section));
                    } else if (it.hasNext()) {
                        Contact contact = new Contact(it.next());
                        items.add(new Item(contact, section));
                    } else {
                        break;
                    }
                    index++;
                }
            } else {
                ContactSource source = getContactSource();
                if (source == null) {
                    return null;
                }
                indexOfFirst = Math.max(0, position - PREFETCH_SIZE_HALF);
                // With no headers, an item position is also the contact index.
                ContactIterator it = Instance.Contacts.iterateAlphabetically(source, mQuery.contactQuery, indexOfFirst, PREFETCH_SIZE);
                while (it.hasNext()) {
                    Contact contact = new Contact(it.next());
                    items.add(new Item(contact, 0));
                }
            }
        }

        return new Items(indexOfFirst, items);
    }

    //======================================================================
    private void reload(LoaderQueryWrapper query) {
        final ContactSource source = getContactSource();
        final boolean isSmartContactsQuery = isSmartContactFilter();
        // A smart query is never null, so only non-smart reloads can stop here, and they leave the
        // previous state untouched.
        if (!isSmartContactsQuery && (query == null || source == null)) {
            return;
        }
        // Every cache is dropped before the counts are rebuilt, so no old window or section table
        // is mixed with the new query.
        mItemIndexToSection = null;
        mSectionIndexToItemIndex = null;
        mContactSections = null;
        mAlphabetSections = null;
        mLoadedItems = null;
        mQuery = query;
        if (!isSmartContactsQuery) {
            mItemCount = 0;
            mContactsCount = 0;
            ContactQuery contactQuery = query.getContactQuery();
            // An empty id list means the search found nothing: counts stay 0 and the section
            // tables stay null.
            if (contactQuery.ids == null || contactQuery.ids.length > 0) {
                if (mLoadSections) {
                    mItemIndexToSection = new SparseArray<>();
                    mSectionIndexToItemIndex = new SparseIntArray();
                    mContactSections = new ArrayList<>();
                    mAlphabetSections = new ArrayList<>();
                    ContactSection[] sections = Instance.Contacts.getSections(source, contactQuery);
                    for (ContactSection section : sections) {
                        // Empty sections are skipped so that no header appears without contacts.
                        // With A(3), B(0), C(2), headers sit at 0 and 4, mItemCount is 7 and
                        // mContactsCount is 5.
                        if (section.count > 0) {
                            mContactSections.add(section);
                            mAlphabetSections.add(section.title);
                            mItemIndexToSection.put(mItemCount, section);
                            // Section indexes count only the non-empty sections that were kept,
                            // which matches the order of keys in mItemIndexToSection.
                            mSectionIndexToItemIndex.put(mContactSections.size() - 1, mItemCount);
                            mContactsCount += section.count;
                            mItemCount += section.count + 1;
                        }
                    }
                } else {
                    // With an id list, its length is taken as the count and the source is not
                    // asked for one.
                    int count = contactQuery.ids != null ? contactQuery.ids.length : Instance.Contacts.getCount(source);
                    mItemCount = count;
                    mContactsCount = count;
                }
            }
        } else {
            int length = mQuery.getSmartContactIds() != null ? mQuery.getSmartContactIds().length : 0;
            mItemCount = length;
            mContactsCount = length;
        }

        notifyItemsChanged();
    }

    //======================================================================
    @Override
    public Object[] getSections() {
        // Null when sections are off, under the smart filter, or when a search found nothing.
        return (mAlphabetSections != null) ? mAlphabetSections.toArray() : null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // SparseIntArray.get returns 0 for a missing key, so an unknown section maps to the top of
        // the list.
        return (mSectionIndexToItemIndex == null) ? 0 : mSectionIndexToItemIndex.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Without headers everything counts as one section.
        if (isSmartContactFilter() || !mLoadSections) {
            return 0;
        }
        // Reads the section stored in the loaded window when the position falls inside it.
        Item item = (mLoadedItems == null) ? null : mLoadedItems.getItem(position);
        if (item != null) {
            return item.section;
        }

        /* binary search for the last section starting at or before the position */
        int lo = 0;
        // Finds the index of the last header at or before position; that index equals the section
        // index, because headers were added in order. With headers at 0 and 4, position 6 gives 1
        // and position 2 gives 0.
        int hi = mItemIndexToSection.size() - 1;

        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final int midVal = mItemIndexToSection.keyAt(mid);

            if (midVal < position) {
                // if the section is the last one, we cannot check the second condition
                if ((mid == mItemIndexToSection.size() - 1) || (mItemIndexToSection.keyAt(mid + 1) > position)) {
                    return mid;
                }
                lo = mid + 1;
            } else if (midVal > position) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        // Reached only when the map is empty or the position lies before the first header.
        return 0;
    }

    public boolean isItemHeader(int position) {
        return mItemIndexToSection != null && mItemIndexToSection.get(position) != null;
    }

    //======================================================================
    public String getSearchString() {
        return mSearchString;
    }

    public ContactFilter getGuiFilter() {
        return mGuiFilter;
    }

    /**
     * A contiguous run of items starting at item position mIndexOfFirst.
     */
    private static class Items {
        private final int mIndexOfFirst;
        private final int mIndexOfLast;
        private final ArrayList<Item> mItems;

        public Items(int indexOfFirst, ArrayList<Item> items) {
            mIndexOfFirst = indexOfFirst;
            mItems = items;
            // An empty list makes the last index smaller than the first, so hasItem is false for
            // every position.
            mIndexOfLast = indexOfFirst + items.size() - 1;
        }

        public Item getItem(int position) {
            if (!hasItem(position)) {
                return null;
            }
            return mItems.get(position - mIndexOfFirst);
        }

        public boolean hasItem(int position) {
            return position >= mIndexOfFirst && position <= mIndexOfLast;
        }

        public int getSize() {
            return mItems.size();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void notifyItemsChanged() {
        if (mListener != null) {
            mListener.onLoaderItemsChanged();
        }
    }

    private boolean isSmartContactFilter() {
        // Every caller reaches this through mGuiFilter, so it expects a filter to have been set.
        return mGuiFilter.isSmartContactFilter();
    }

    /**
     * Each factory sets only one of the two fields; isSmartContactQuery tells them apart by
     * whether smart ids are present.
     */
    private static class LoaderQueryWrapper {
        private ContactQuery contactQuery;
        private ContactId[] smartIds;

        public static LoaderQueryWrapper fromSmartContactIds(ContactId[] smartContactIds) {
            LoaderQueryWrapper wrapper = new LoaderQueryWrapper();
            wrapper.smartIds = smartContactIds;
            return wrapper;
        }

        public static LoaderQueryWrapper fromContactQuery(ContactQuery query) {
            LoaderQueryWrapper wrapper = new LoaderQueryWrapper();
            wrapper.contactQuery = query;
            return wrapper;
        }

        public boolean isSmartContactQuery() {
            return getSmartContactIds() != null;
        }

        public ContactId[] getSmartContactIds() {
            return smartIds;
        }

        public ContactQuery getContactQuery() {
            return contactQuery;
        }
    }

    private int compare(String s1, String s2) {
        // The reference check handles two nulls and the same instance before either is
        // dereferenced.
        if (s1 != s2) {
            if (s1 == null) {
                return -1;
            } else if (s2 == null) {
                return 1;
            } else {
                return s1.compareTo(s2);
            }
        }
        return 0;
    }
}
