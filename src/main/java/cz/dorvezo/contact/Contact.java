/*
 * Builds an in-memory contact from a contact dictionary supplied by the softphone library, or a
 * minimal placeholder contact when only a name or address is known. The dictionary constructor
 * copies name and detail fields, wrapping most of them for bidirectional display, resolves avatar
 * files through the contact store, then sorts contact entries into phone, email and URL lists and
 * postal addresses into their own list. The static create methods choose between a full and a
 * placeholder contact; a placeholder has no contact id, which isFake reports. Getters hand out the
 * internal lists themselves, so changes made by callers show up in the contact.
 */
package cz.dorvezo.contact;

import static cz.dorvezo.util.Types.asArray;
import static cz.dorvezo.util.Types.asString;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.CloudUsername;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.theme.Strings;
import cz.dorvezo.util.LocaleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class Contact
{
	/**
	 * One reachable value of a contact; the two-argument and three-argument constructors reuse uri
	 * as cUri.
	 */
	public static class Entry
	{
		public Entry(Entry other) {
			this(other.entryId, other.uri, other.cUri, other.label);
		}

		public Entry(String entryId, String uri)
		{
			this(entryId, uri, uri, null);
		}

		public Entry(String entryId, String uri, String label)
		{
			this(entryId, uri, uri, label);
		}

		/**
		 * Stores the given values without checking them; entryId may be null, as in the
		 * placeholder constructor.
		 */
		public Entry(String entryId, String uri, String cUri, String label)
		{
			this.entryId = entryId;
			this.uri = uri;
			this.cUri = cUri;
			this.label = label;
		}

		public String entryId;
		public String uri;
		public String cUri;
		public String label;
	}

	/**
	 * One postal address of a contact, holding the joined address text produced by getAddress.
	 */
	public static class AddressEntry
	{
		public AddressEntry(AddressEntry other) {
			this(other.addressId, other.address, other.label);
		}

		public AddressEntry(String addressId, String address, String label)
		{
			this.addressId = addressId;
			this.address = address;
			this.label = label;
		}

		public String addressId;
		public String address;
		public String label;
	}

	private static final Log LOG = new Log(Contact.class);

	private final ArrayList<AddressEntry> mAddresses = new ArrayList<>();
	private final ArrayList<Entry> mPhones = new ArrayList<>();
	private final ArrayList<Entry> mSipAddresses = new ArrayList<>();
	private final ArrayList<Entry> mEmails = new ArrayList<>();
	private final ArrayList<Entry> mUrls = new ArrayList<>();

	private String mDisplayName;
	private String mFirstName;
	private String mMiddleName;
	private String mLastName;
	private String mNickName;
	private String mCompany;
	private String mJobTitle;
	private String mDepartment;
	private String mFirstSortChar;
	private String mBirthday;
	private String mNotes;
	private String mRingtone;
	private String mAppRingtone;
	private ContactId mContactId;
	private CloudUsername mCloudUsername;
	private File mPhotoPath;

	private File mLargePhotoPath;
	private Json.Dict mAuxiliary;

	/**
	 * First, middle, last and display names default to an empty string when absent, while the
	 * other text fields stay null; the sort key and the X-Android-Ringtone value are stored
	 * without bidi wrapping.
	 */
	public Contact(Json.Dict dict)
	{
		mDisplayName = getLocaleText(asString(dict.get("displayName"), ""));
		mFirstName = getLocaleText(asString(dict.get("fname"), ""));
		mMiddleName = getLocaleText(asString(dict.get("mname"), ""));
		mLastName = getLocaleText(asString(dict.get("lname"), ""));
		mNickName = getLocaleText(asString(dict.get("nick")));
		mCompany = getLocaleText(asString(dict.get("company")));
		mJobTitle = getLocaleText(asString(dict.get("jobTitle")));
		mDepartment = getLocaleText(asString(dict.get("departmentName")));
		mFirstSortChar = asString(dict.get(SORT_KEY), "");
		mBirthday = getLocaleText(asString(dict.get("birthday")));
		mNotes = getLocaleText(asString(dict.get("notes")));
		mRingtone = asString(dict.get("X-Android-Ringtone"));

		Json aux = dict.get("__aux");

		// The optional __aux dictionary is where the app-specific ringtone is read from; without
		// it the app ringtone is null.
		this.mAuxiliary = aux != null ? aux.asDict() : null;
		mAppRingtone = mAuxiliary != null ? asString(mAuxiliary.get("X-Android-Ringtone")) : null;
		mContactId = ContactId.from(dict);
		mCloudUsername = CloudUsername.from(dict);

		// Without a valid id the failure is logged but construction continues, leaving both photo
		// paths null because the avatar lookup needs the id's source.
		if (mContactId == null) {
			LOG.fail("Trying to create a Contact with invalid contact id?");
		} else {
			final String avatar = asString(dict.get("avatar"));

			if (!TextUtils.isEmpty(avatar)) {
				this.mPhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, avatar);
			}

			final String largeAvatar = asString(dict.get("largeAvatar"));

			if (!TextUtils.isEmpty(largeAvatar)) {
				this.mLargePhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, largeAvatar);
			} else {
				// With no large avatar the normal photo path is reused, so getLargePhotoPath
				// matches getPhotoPath in that case, including when both are null.
				this.mLargePhotoPath = this.mPhotoPath;
			}
		}

		parseEntries(dict);
		parseAddresses(dict);
	}

	/**
	 * Placeholder contact with no contact id and a single phone entry whose entryId is null; the
	 * entry uri is the address, or the display name when the address is null.
	 */
	public Contact(String displayName, String address)
	{
		mDisplayName = displayName;
		mFirstSortChar = "";
		final String uri;
		if (address != null) {
			uri = address;
		} else {
			uri = displayName;
		}
		mPhones.add(new Entry(null, getLocaleText(uri)));
	}

	/**
	 * Joins street, city, state and country with newlines, skipping absent parts and returning
	 * null when all four are absent. Example: street and city present gives s = 2; appending
	 * street leaves s = 1 and adds a newline, appending city leaves s = 0 and adds none, yielding
	 * "street\ncity" with no trailing newline.
	 */
	private String getAddress(Json.Dict dict)
	{
		String[] data = {
			asString(dict.get("street")),
			asString(dict.get("city")),
			asString(dict.get("state")),
			asString(dict.get("country")),
		};

		int s = 0;
		for (int i = 0; i < data.length; i += 1) {
			s += data[i] != null ? 1 : 0;
		}

		if (s == 0) {
			return null;
		} else {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < data.length; i += 1) {

				if (data[i] != null) {
					sb.append(data[i]);
					s -= 1;
					if (s > 0) {
						sb.append("\n");
					}
				}
			}
			return sb.toString();
		}
	}

	private Contact(String displayName)
	{
		this(displayName, null);
	}

	/**
	 * Wraps text with Unicode direction marks for the default display locale, using ANYRTL_LTR so
	 * text containing any right-to-left character is treated as right-to-left.
	 */
	private String getLocaleText(String data)
	{
		return BidiFormatter.getInstance(LocaleUtil.getDefaultDisplayLocale()).unicodeWrap(data, TextDirectionHeuristicsCompat.ANYRTL_LTR);
	}

	/**
	 * Returns the first phone entry whose id equals the argument. Objects.equals lets a null id
	 * match an entry with a null entryId, such as the one built by the placeholder constructor.
	 */
	@Nullable
	public Entry getPhoneEntryForId(@Nullable String entryId) {
		for (Contact.Entry entry : mPhones) {
			if (Objects.equals(entry.entryId, entryId)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Items that are not dictionaries are skipped, and a missing contactAddresses array leaves the
	 * address list empty.
	 */
	private void parseAddresses(Json.Dict json)
	{
		final Json.Array contactAddress = asArray(json.get("contactAddresses"));
		if (contactAddress == null) return;

		for (Json addr : contactAddress) {
			final Json.Dict jsonaddr = addr.asDict();
			if (jsonaddr == null) continue;
			final String addressId  = asString(jsonaddr.get("addressId"));
			final String address = getLocaleText(getAddress(jsonaddr));
			final String label = getLocaleText(asString(jsonaddr.get("label")));
			AddressEntry entry  = new AddressEntry(addressId, address, label);
			mAddresses.add(entry);
		}
	}
	private void parseEntries(Json.Dict json)
	{
		final Json.Array contactEntries = asArray(json.get("contactEntries"));
		if (contactEntries == null) return;

		for(Json en : contactEntries) {
			final Contact.Entry entry;
			final Json.Dict jsonEntry = en.asDict();
			if (jsonEntry == null) continue;

			final String entryId = asString(jsonEntry.get("entryId"));
			final String uri = getLocaleText(asString(jsonEntry.get("uri")));
			final String type = asString(jsonEntry.get("type"));
			// Entries lacking a uri or a type are dropped.
			if (uri == null || type == null) continue;

			// When curi is absent it falls back to the already wrapped uri.
			final String curi = getLocaleText(asString(jsonEntry.get("curi"), uri));

			final String label = getLocaleText(Strings.get(jsonEntry.get("label")));
			entry = new Contact.Entry(entryId, uri, curi, label);

			// Type matching ignores case; tel and sip both go into the phone list, and any other
			// type is discarded.
			if (type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("sip")) {
				mPhones.add(entry);
			} else if (type.equalsIgnoreCase("email")) {
				mEmails.add(entry);
			} else if (type.equalsIgnoreCase("url")) {
				mUrls.add(entry);
			}
		}
	}

	/**
	 * Matches the number against the default account to find a contact id, display name and
	 * generic uri, then lets the three-argument create decide which kind of contact to build.
	 */
	public static Contact create(String currentPhoneNumber)
	{
		final StreamParty caller = new StreamParty(currentPhoneNumber);
		final String account = Instance.Registration.getDefaultAccountId();

		caller.match(account);

		return Contact.create(caller.contactId, caller.displayName, caller.genericUri);
	}

	/**
	 * Without an id, a placeholder is built from the uri, or from the display name when the uri is
	 * null. With an id, the stored dictionary is used; if the store returns nothing, a placeholder
	 * keyed by the display name is returned.
	 */
	public static Contact create(ContactId contactId, String displayName, String genericUri) {
		if (contactId == null) {
			if (genericUri == null) {
				return new Contact(displayName);
			} else {
				return new Contact(displayName, genericUri);
			}
		} else {
			final Json.Dict contact = Instance.Contacts.get(contactId);

			if (contact == null) {
				return new Contact(displayName);
			} else {
				return new Contact(contact);
			}
		}
	}

	public boolean isFake()
	{
		return mContactId == null;
	}

	public Entry getFirstPhone()
	{
		return mPhones.isEmpty() ? null : mPhones.get(0);
	}

	/**
	 * Hashes the first phone uri, or the display name when there are no phones.
	 */
	@Override
	public int hashCode()
	{
		final Entry phone = getFirstPhone();
		final String text =  phone == null ? getDisplayName() : phone.uri;
		return text.hashCode();
	}

	public String getAppRingtone() {
		return mAppRingtone;
	}
	public String getRingtone() {
		return mRingtone;
	}

	public ContactId getContactId()
	{
		return mContactId;
	}

	public CloudUsername getCloudUsername()
	{
		return mCloudUsername;
	}


	public String getFirstSortChar()
	{
		return mFirstSortChar;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getMiddleName()
	{
		return mMiddleName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getCompany()
	{
		return mCompany;
	}

	public String getJobTitle()
	{
		return mJobTitle;
	}

	public String getDepartment()
	{
		return mDepartment;
	}

	public File getPhotoPath()
	{
		return mPhotoPath;
	}

	/**
	 * Returns a path to a larger version of the photo
	 */
	public File getLargePhotoPath()
	{
		return mLargePhotoPath;
	}

	public String getBirthday()
	{
		return mBirthday;
	}

	public ArrayList<Contact.AddressEntry> getAddress() {
		return mAddresses;
	}

	public String getNotes() {
		return mNotes;
	}

	public ArrayList<Contact.Entry> getPhones()
	{
		return mPhones;
	}

	public ArrayList<Contact.Entry> getSipAddresses()
	{
		return mSipAddresses;
	}

	public ArrayList<Contact.Entry> getEmails()
	{
		return mEmails;
	}

	public ArrayList<Contact.Entry> getUrls()
	{
		return mUrls;
	}

	/**
	 * Keys used to pass contact data in intent extras; SORT_KEY is also the dictionary key read
	 * into the first sort character.
	 */
	public static final String INTENT_EXTRA_CONTACT = "contact";
	public static final String INTENT_EXTRA_URI = "uri";
	public static final String INTENT_EXTRA_DISPLAY_NAME = "displayName";
	public static final String SORT_KEY = "sortKey";
	public static final String SECTION_NAME = "sectionName";

}
