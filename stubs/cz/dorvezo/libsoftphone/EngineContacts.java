// Stands in for the native SIP engine (libsoftphone): the contacts it indexes and matches
// addresses with, its contact sources and their sign-in (Microsoft's Office 365 sign-in service is
// not rebuilt: a setting names the sign-in page).
package cz.dorvezo.libsoftphone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.event.EventFields;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The contacts of the address book, read from the system's contacts provider when the app may
 * read it, as records of the keys that {@code cz.dorvezo.contact.Contact} reads ("id", "source",
 * "displayName", "company", "contactEntries" of {"entryId", "uri", "type", "label"}, "contactAddresses" of
 * {"addressId", "street", "city", "state", "country", "label"}).
 */
public final class EngineContacts {
	/** the setting of the Office 365 sign-in page, which the engine adds its redirect address to */
	private static final String OFFICE365_SIGN_IN_URL = "office365SignInUrl";
	/** where the sign-in page sends the browser back to, with the code of the sign-in */
	private static final String OFFICE365_REDIRECT_URI = "msauth://office365";
	/** the app's settings: the code of the sign-in, and whether the user is to be asked to sign in */
	private static final String OFFICE365_AUTHORIZATION_CODE = "office365AuthorizationCode";
	private static final String OFFICE365_ASK_FOR_LOGIN = "office365AskForLogin";
	private static final String OFFICE365_AUTH_ACTIVITY = "cz.dorvezo.softphone.contact.auth.Office365AuthActivity";

	private final Map<String, Json.Dict> mAddressBook = new LinkedHashMap<>();
	private boolean mLoaded;

	/**
	 * @return the sources the setting {@code contactSources} enables, in its order; the address book when it is not set
	 */
	ContactSource[] sources() {
		final List<ContactSource> sources = new ArrayList<>();
		for (String value : String.valueOf(Engine.prefs().get("contactSources", ContactSource.ADDRESS_BOOK.value)).split(",")) {
			final ContactSource source = ContactSource.from(value.trim());
			if (source != null && !sources.contains(source))
				sources.add(source);
		}
		return sources.toArray(new ContactSource[0]);
	}

	/**
	 * The address book, which needs no sign-in, is logged in; Office 365 once the app handed the code of its sign-in.
	 */
	public LoginState loginState(ContactSource source) {
		if (source == ContactSource.OFFICE365)
			return String.valueOf(Engine.prefs().get(OFFICE365_AUTHORIZATION_CODE, "")).isEmpty() ? LoginState.LoggedOut : LoginState.LoggedIn;
		return source == ContactSource.ADDRESS_BOOK ? LoginState.LoggedIn : LoginState.LoggedOut;
	}

	public void logOut(ContactSource source) {
		Engine.log("Logged out of the contact source " + source.value);
		if (source == ContactSource.OFFICE365)
			Engine.prefs().set(OFFICE365_AUTHORIZATION_CODE, "");
	}

	/**
	 * Opens the app's Office 365 sign-in at the page of the setting, with the engine's redirect address.
	 */
	private void signInToOffice365() {
		final String page = String.valueOf(Engine.prefs().get(OFFICE365_SIGN_IN_URL, ""));
		final String address = page.isEmpty() ? null
				: Uri.parse(page).buildUpon().appendQueryParameter("redirect_uri", OFFICE365_REDIRECT_URI).build().toString();
		Engine.context().startActivity(new Intent().setClassName(Engine.context(), OFFICE365_AUTH_ACTIVITY)
				.putExtra("extra_url_to_load", address).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Reads the source again; Office 365, when logged out, asks the user to sign in, unless the app asks not to.
	 */
	void reload(ContactSource source) {
		if (source == ContactSource.OFFICE365 && loginState(source) == LoginState.LoggedOut
				&& Boolean.TRUE.equals(Engine.prefs().get(OFFICE365_ASK_FOR_LOGIN, true)))
			signInToOffice365();
		if (source != ContactSource.ADDRESS_BOOK)
			return;
		mLoaded = false;
		ensureLoaded();
		Engine.fire(listeners -> listeners.onContactsChanged(source));
		Engine.fire(listeners -> listeners.onContactSourceIndexChanged(source));
	}

	private synchronized void ensureLoaded() {
		if (mLoaded)
			return;
		mLoaded = true;
		mAddressBook.clear();
		if (Engine.context().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return;
		final String[] columns = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.MIMETYPE, ContactsContract.Data._ID, ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA3, ContactsContract.CommonDataKinds.StructuredPostal.STREET,
				ContactsContract.CommonDataKinds.StructuredPostal.CITY, ContactsContract.CommonDataKinds.StructuredPostal.REGION,
				ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
		try (Cursor cursor = Engine.context().getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final String id = cursor.getString(0);
				Json.Dict record = mAddressBook.get(id);
				if (record == null) {
					record = new Json.Dict();
					record.put("id", id);
					record.put("source", ContactSource.ADDRESS_BOOK.value);
					record.put("displayName", cursor.getString(1) == null ? "" : cursor.getString(1));
					record.put("contactEntries", new Json.Array());
					mAddressBook.put(id, record);
				}
				final String type = entryTypeOf(cursor.getString(2));
				if (type != null && cursor.getString(4) != null) {
					final Json.Dict entry = new Json.Dict();
					entry.put("entryId", cursor.getString(3));
					entry.put("uri", cursor.getString(4));
					entry.put("type", type);
					entry.put("label", cursor.getString(5) == null ? "" : cursor.getString(5));
					record.get("contactEntries").asArray().add(entry);
				} else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
					record.put("company", cursor.getString(4));
				} else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
					if (record.get("contactAddresses") == null)
						record.put("contactAddresses", new Json.Array());
					final Json.Dict address = new Json.Dict();
					address.put("addressId", cursor.getString(3));
					address.put("street", cursor.getString(6));
					address.put("city", cursor.getString(7));
					address.put("state", cursor.getString(8));
					address.put("country", cursor.getString(9));
					address.put("label", cursor.getString(5) == null ? "" : cursor.getString(5));
					record.get("contactAddresses").asArray().add(address);
				}
			}
		} catch (RuntimeException e) {
			Engine.log("Reading the address book failed: " + e);
		}
	}

	private static String entryTypeOf(String mimeType) {
		if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
			return "tel";
		if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType))
			return "email";
		if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType))
			return "url";
		return null;
	}

	private synchronized List<Json.Dict> records(ContactSource source) {
		ensureLoaded();
		return source == ContactSource.ADDRESS_BOOK ? new ArrayList<>(mAddressBook.values()) : new ArrayList<>();
	}

	synchronized Json.Dict get(ContactId contactId) {
		if (contactId == null || contactId.source != ContactSource.ADDRESS_BOOK)
			return null;
		ensureLoaded();
		return mAddressBook.get(contactId.id);
	}

	// ---- listing

	private static String nameOf(Json.Dict record) {
		final Json name = record.get("displayName");
		return name == null || name.asString() == null ? "" : name.asString();
	}

	private static List<String> numbersOf(Json.Dict record) {
		final List<String> numbers = new ArrayList<>();
		final Json entries = record.get("contactEntries");
		if (entries != null && entries.asArray() != null)
			for (Json entry : entries.asArray())
				if ("tel".equals(entry.asDict().get("type").asString()) || "sip".equals(entry.asDict().get("type").asString()))
					numbers.add(entry.asDict().get("uri").asString());
		return numbers;
	}

	/**
	 * @return the records of the source that the query takes, by name
	 */
	List<Json.Dict> list(ContactSource source, ContactQuery query) {
		final List<Json.Dict> records = records(source);
		if (query != null) {
			if (query.ids != null) {
				final List<String> ids = Arrays.asList(query.ids);
				records.removeIf(record -> !ids.contains(record.get("id").asString()));
			}
			if (query.onlyWithPhoneNumbers)
				records.removeIf(record -> numbersOf(record).isEmpty());
			if (query.onlyWithCloudUsernames)
				records.removeIf(record -> record.get("cloudUsername") == null);
		}
		records.sort(Comparator.comparing(record -> nameOf(record).toLowerCase(Locale.ROOT)));
		return records;
	}

	/**
	 * @return the runs of contacts under the first letters of their names; "#" for the rest
	 */
	ContactSection[] sections(ContactSource source, ContactQuery query) {
		final Map<String, Integer> counts = new LinkedHashMap<>();
		for (Json.Dict record : list(source, query))
			counts.merge(sectionOf(nameOf(record)), 1, Integer::sum);
		final List<ContactSection> sections = new ArrayList<>();
		counts.forEach((title, count) -> sections.add(new ContactSection(title, count)));
		return sections.toArray(new ContactSection[0]);
	}

	private static String sectionOf(String name) {
		final String plain = withoutDiacritics(name).trim();
		return !plain.isEmpty() && Character.isLetter(plain.charAt(0)) ? plain.substring(0, 1).toUpperCase(Locale.ROOT) : "#";
	}

	private static String withoutDiacritics(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	// ---- search

	IndexMatch[] search(IndexQuery query, int limit) {
		final List<IndexMatch> matches = new ArrayList<>();
		for (ContactSource source : sources()) {
			for (Json.Dict record : list(source, null)) {
				final IndexDocument document = documentOf(record);
				if (query.matches(document))
					matches.add(new IndexMatch(document));
				if (limit > 0 && matches.size() == limit)
					return matches.toArray(new IndexMatch[0]);
			}
		}
		return matches.toArray(new IndexMatch[0]);
	}

	private static IndexDocument documentOf(Json.Dict record) {
		final Map<String, IndexDocument.Field> fields = new HashMap<>();
		fields.put("source", new IndexDocument.Field(record.get("source").asString()));
		fields.put("displayName", new IndexDocument.Field(nameOf(record)));
		fields.put("displayNameWithoutDiacritics", new IndexDocument.Field(withoutDiacritics(nameOf(record))));
		final Json company = record.get("company");
		if (company != null)
			fields.put("company", new IndexDocument.Field(company.asString()));
		final StringBuilder entries = new StringBuilder();
		final Json array = record.get("contactEntries");
		if (array != null && array.asArray() != null)
			for (Json entry : array.asArray())
				entries.append(entry.asDict().get("uri").asString()).append(' ');
		fields.put("contactEntries", new IndexDocument.Field(entries.toString().trim()));
		return new IndexDocument(record.get("id").asString(), fields);
	}

	// ---- matching addresses with contacts

	private static String digitsOf(String address) {
		String user = address;
		final int at = user.indexOf('@');
		if (at >= 0)
			user = user.substring(0, at);
		if (user.startsWith("sip:"))
			user = user.substring(4);
		return user.replaceAll("[^0-9+*#a-zA-Z]", "");
	}

	private Json.Dict findByAddress(String address) {
		if (address == null)
			return null;
		final String wanted = digitsOf(address);
		for (ContactSource source : sources())
			for (Json.Dict record : records(source))
				for (String number : numbersOf(record))
					if (!wanted.isEmpty() && digitsOf(number).equals(wanted))
						return record;
		return null;
	}

	/**
	 * Fills the party's contact from its address, or its address from its contact; a party that no
	 * contact holds gets its address as its generic URI.
	 */
	public void match(StreamParty party) {
		Json.Dict record;
		if (party.contactId != null) {
			record = get(party.contactId);
			if (record != null && party.getCurrentTransportUri() == null && !numbersOf(record).isEmpty())
				party.setCurrentTransportUri(numbersOf(record).get(0));
		} else {
			record = findByAddress(party.getCurrentTransportUri());
			if (record != null)
				party.contactId = ContactId.from(record);
		}
		if (record != null) {
			party.displayName = nameOf(record);
			party.contactLabel = labelOf(record, party.getCurrentTransportUri());
		} else if (party.genericUri == null) {
			party.genericUri = party.getCurrentTransportUri();
		}
	}

	void match(RemoteUser user) {
		final Json.Dict record = findByAddress(user.getTransportUri());
		if (record != null)
			EventFields.setContact(user, ContactId.from(record), nameOf(record), labelOf(record, user.getTransportUri()));
	}

	private static String labelOf(Json.Dict record, String address) {
		final Json entries = record.get("contactEntries");
		if (address == null || entries == null || entries.asArray() == null)
			return null;
		for (Json entry : entries.asArray())
			if (digitsOf(entry.asDict().get("uri").asString()).equals(digitsOf(address)))
				return entry.asDict().get("label").asString();
		return null;
	}
}
