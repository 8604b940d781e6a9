package cz.dorvezo.softphone.contact.mvxview;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.softphone.message.data.Participant;

/**
 * The view of the contact picker: the contacts of a source, searched from the toolbar, and the
 * participants picked so far.
 */
public interface ContactPickerViewMvx extends ObservableViewMvx<ContactPickerViewMvx.Listener> {

	interface Listener {
		void onContactFilterSelected(ContactFilter contactFilter);

		/**
		 * @param contact a contact of the list, or one made of the number searched for
		 */
		void onContactClicked(Contact contact);

		void onDeleteParticipantClicked(Participant participant);

		/**
		 * ContactPickerActivity answers it by returning no participants.
		 */
		void onBackPressed();

		void onDoneClicked();

		/**
		 * For an empty query, ContactPickerActivity shows all contacts again.
		 */
		void onSearchQueryChanged(String query);
	}

	Toolbar getSupportActionBar();

	void setTitle(String title);

	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

	boolean onOptionsItemSelected(MenuItem item);

	/**
	 * ContactPickerActivity calls it once at start and after each change, so the view redraws the
	 * picked participants from the list.
	 */
	void onParticipantsChanged(ParticipantList participantList);
}
