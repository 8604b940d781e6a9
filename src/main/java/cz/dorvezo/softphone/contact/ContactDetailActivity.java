/*
 * Reads the contact's source and id from the intent, fetches its record from the engine and hands
 * it to DetailActivity to show; a missing or malformed extra or an unknown contact yields no
 * detail info. Address-book contacts get an edit menu item that launches the editor, and a
 * confirmed edit makes the engine revalidate the address-book source.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

/**
 * A contact of the engine's contacts (extra {@link Contact#INTENT_EXTRA_CONTACT}: its source and
 * id): its numbers, which call, its e-mails, web sites and addresses, which open in their apps,
 * and the rest of its details. A contact of the address book is edited there.
 */
public class ContactDetailActivity extends DetailActivity<ContactDetailAdapter> {

	/**
	 * Registered as a field initializer, before the activity is created, as the activity result
	 * API requires.
	 */
	private final ActivityResultLauncher<ContactId> mEditContactLauncher =
			registerForActivityResult(new ContactContract.EditContact(), edited -> {
				if (edited)
					Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
			});

	public static Intent createIntent(Context context, ContactId contactId) {
		// Packs the id as a two-string array, source value first, which getContactId expects back
		// in that order.
		return new Intent(context, ContactDetailActivity.class)
				.putExtra(Contact.INTENT_EXTRA_CONTACT, new String[]{contactId.source.value, contactId.id});
	}

	@Nullable
	private ContactId getContactId() {
		final String[] extra = getIntent().getStringArrayExtra(Contact.INTENT_EXTRA_CONTACT);
		// Returns null for an absent extra, a wrong length or a source value ContactSource does
		// not recognise.
		if (extra == null || extra.length != 2 || ContactSource.from(extra[0]) == null)
			return null;
		return new ContactId(ContactSource.from(extra[0]), extra[1]);
	}

	@Nullable
	@Override
	protected DetailInfo loadDetailInfo() {
		final ContactId contactId = getContactId();
		final Json.Dict record = contactId == null ? null : Instance.Contacts.get(contactId);
		return record == null ? null : new ContactDetailInfo(new Contact(record));
	}

	@Nullable
	@Override
	protected ContactDetailAdapter createAdapter() {
		return new ContactDetailAdapter(this, getContact());
	}

	@Override
	protected void initializeMenu() {
		super.initializeMenu();
		final ContactId contactId = getContact().getContactId();
		// Contacts without an id or from any other source get no edit item.
		if (contactId != null && contactId.source == ContactSource.ADDRESS_BOOK) {
			final Menu menu = getToolbar().getMenu();
			final MenuItem edit = menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.contact_edit);
			edit.setIcon(Theme.getDrawable("@contact_edit"));
			edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			ViewUtil.API.applyFontToMenu(menu, false);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == MENU_EDIT) {
			mEditContactLauncher.launch(getContact().getContactId());
			return true;
		}
		return super.onMenuItemClick(item);
	}
}
