package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.contact.ContactPicker;

/**
 * A host (an activity) that has a {@link ContactPicker} for the screens it holds.
 */
public interface ContactPickerOwner {
	/**
	 * HomeActivity returns the same picker on every call, made once with the activity.
	 */
	ContactPicker getContactPicker();
}
