/*
 * Shows contacts through a ContactLoader and a ContactAdapter that reads from it; the loader's
 * listener refreshes the adapter and the count text. The current filter is kept in
 * ContactFilterHelper, and each selection or resume applies it to the loader and to the home
 * toolbar's filter button. Typed search comes in through updateQueryString, and voice search
 * writes its result into the toolbar's search field. The list is read again after a pull to
 * reload, after the add-contact screen returns, and after a change to the index of the shown
 * source. Binding, loader and adapter are null until onCreateView runs.
 */
package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.gui.softphone.databinding.FragmentContactsBinding;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.SearchView;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;

/**
 * The contacts tab: the contacts of the chosen source (or the smart contacts) by sections, searched
 * from the home toolbar's search field and chosen by its filter button. A tap opens a contact, a
 * double tap or a long press calls it; the button adds a contact to the address book.
 */
public class ContactsFragment extends HomeFragment
		implements SearchView.Listener, ContactAdapter.OnContactClicked, Listeners.OnContactSourceIndexChanged {

	/**
	 * Only the binding is cleared in onDestroyView; the loader and adapter stay set after that.
	 */
	@Nullable
	private FragmentContactsBinding mBinding;
	@Nullable
	private ContactLoader mContactLoader;
	@Nullable
	private ContactAdapter mAdapter;

	/**
	 * Launchers are registered as fields because they must be registered before the fragment is
	 * created. The source is read again whatever the add screen returns.
	 */
	private final ActivityResultLauncher<String> mAddContactLauncher =
			registerForActivityResult(new ContactContract.AddContact(), added -> reloadSource());

	private final ActivityResultLauncher<Intent> mVoiceSearchLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				// The data is null when the recognizer returned no intent. The first result is the
				// one ranked highest.
				final ArrayList<String> texts = result.getData() == null ? null
						: result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (result.getResultCode() == Activity.RESULT_OK && texts != null && !texts.isEmpty())
					getHomeActionBarAdapter().getSearchView().setText(texts.get(0));
			});

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mBinding = FragmentContactsBinding.inflate(inflater, container, false);
		// The filter may be null here; showCurrentFilter copes with a null filter.
		mContactLoader = new ContactLoader(ContactFilterHelper.getCurrentContactFilter());
		mAdapter = new ContactAdapter(requireContext(), getViewLifecycleOwner(), ImageLoader.create(requireContext()), mContactLoader);
		mContactLoader.setListener(this::onContactsChanged);
		mAdapter.setOnContactClicked(this);
		mBinding.contactListView.setAdapter(mAdapter);
		mBinding.contactListView.setOnReloadListener(this::reloadSource);
		// The add button is shown only when the address book is enabled.
		mBinding.actionButton.setVisibility(ContactFilterHelper.isAddressBookEnabled() ? View.VISIBLE : View.GONE);
		mBinding.actionButton.setOnClickListener(v -> mAddContactLauncher.launch(null));
		mBinding.contactsProgressBar.setVisibility(View.GONE);
		// Fills the count text before the loader's first callback.
		onContactsChanged();
		return mBinding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBinding = null;
	}

	@Override
	public void onSelected() {
		super.onSelected();
		// onSelected can come before the fragment is attached; onResume applies the filter once it
		// is.
		if (isAdded())
			showCurrentFilter();
	}

	/**
	 * The tab's page is shown (its first selection may come before the page is made).
	 */
	@Override
	public void onResume() {
		super.onResume();
		showCurrentFilter();
	}

	private void showCurrentFilter() {
		// With a null filter the loader keeps the filter it has, and the button label becomes
		// empty.
		final ContactFilter filter = ContactFilterHelper.getCurrentContactFilter();
		if (mContactLoader != null && filter != null)
			mContactLoader.setGuiFilter(filter);
		setUpFilterButton(filter);
	}

	private HomeActionBarAdapter getHomeActionBarAdapter() {
		return ((HomeActionBarAdapter.HomeActionBarActivity) requireActivity()).getHomeActionBarAdapter();
	}

	private void setUpFilterButton(@Nullable ContactFilter filter) {
		final TextView button = getHomeActionBarAdapter().getContactFilter();
		button.setText(filter == null ? "" : filter.getLabel());
		// The listener is set again on each selection or resume, replacing the one set before.
		button.setOnClickListener(anchor -> {
			final PopupMenu menu = new PopupMenu(requireContext(), anchor);
			ContactFilterHelper.populateMenu(menu.getMenu());
			ViewUtil.API.applyFontToMenu(menu.getMenu(), true);
			menu.setOnMenuItemClickListener(item -> {
				final ContactFilter chosen = ContactFilterHelper.filterFromMenuItemId(item.getItemId());
				// The choice is stored globally, so the next showCurrentFilter and any new loader
				// start with it.
				ContactFilterHelper.setCurrentContactFilter(chosen);
				button.setText(chosen.getLabel());
				if (mContactLoader != null)
					mContactLoader.setGuiFilter(chosen);
				return true;
			});
			menu.show();
		});
	}

	private void onContactsChanged() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (mBinding != null && mContactLoader != null) {
			final int count = mContactLoader.getContactsCount();
			// count is passed twice: once to choose the plural form and once as the format
			// argument.
			mBinding.contactsCountTextView.setText(getResources().getQuantityString(R.plurals.contacts_count, count, count));
		}
	}

	/**
	 * Reads the contacts of the shown source again; the address book once the app may read it.
	 */
	private void reloadSource() {
		if (mContactLoader == null || mContactLoader.getGuiFilter() == null)
			return;
		final ContactSource source = mContactLoader.getGuiFilter().getUnderlyingContactSource();
		// Without permission it asks first. On a grant it only checks the address book's state; on
		// a refusal it only refreshes the list and count. Neither branch rereads the contacts
		// here.
		if (source == ContactSource.ADDRESS_BOOK && !Permissions.CONTACT.isGranted()) {
			Permissions.CONTACT.request(result -> {
				if (result.allGranted())
					Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
				else
					onContactsChanged();
			});
			return;
		}
		// A filter with no underlying source skips the state check but still reloads.
		if (source != null)
			Instance.Contacts.ensureValidState(source);
		reloadContacts();
	}

	private void reloadContacts() {
		if (mContactLoader == null || mContactLoader.getGuiFilter() == null)
			return;
		// Keeps the current search, so a reload during a search reruns it instead of showing all
		// contacts.
		final String search = mContactLoader.getSearchString();
		if (TextUtils.isEmpty(search))
			mContactLoader.reloadContacts();
		else
			mContactLoader.searchContacts(search, null);
	}

	@Override
	public void onContactSourceIndexChanged(ContactSource source) {
		// A smart filter reloads on a change to any source; any other filter reloads only when its
		// own source changed.
		if (mContactLoader != null && mContactLoader.getGuiFilter() != null
				&& (mContactLoader.getGuiFilter().isSmartContactFilter() || mContactLoader.getGuiFilter().getUnderlyingContactSource() == source))
			reloadContacts();
	}

	@Override
	public void onContactClicked(Contact contact, ContactAdapter.ClickType clickType) {
		// Double tap and long press use the first number; for a contact with no numbers they do
		// nothing.
		final Contact.Entry phone = contact.getFirstPhone();
		switch (clickType) {
			case SingleTapConfirmed:
				// A single tap opens the detail screen even for a contact with no numbers.
				startActivity(ContactDetailActivity.createIntent(requireContext(), contact.getContactId()));
				break;
			case DoubleTap:
				if (phone != null)
					Utils.performCallAction(phone.uri, DialActionSet.dialActionSetForDoubleTap(), "contacts", null);
				break;
			case LongPress:
				if (phone != null)
					Utils.performCallAction(phone.uri, DialActionSet.dialActionSetForLongPress(), "contacts", null);
				break;
		}
	}

	@Override
	public void updateQueryString(String text) {
		// Typed search follows the same rule as reloadContacts: empty text shows everything, other
		// text searches.
		if (mContactLoader == null || mContactLoader.getGuiFilter() == null)
			return;
		if (TextUtils.isEmpty(text))
			mContactLoader.reloadContacts();
		else
			mContactLoader.searchContacts(text, null);
	}

	@Override
	public void startVoiceSearch() {
		try {
			// launch throws ActivityNotFoundException at once when no activity can handle speech
			// recognition.
			mVoiceSearchLauncher.launch(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
		} catch (ActivityNotFoundException e) {
			ToastUtil.shortToast(R.string.search_voice_unavailable);
		}
	}
}
