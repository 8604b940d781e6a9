package cz.dorvezo.libsoftphone.contacts;

/**
 * Which contacts of a source to list.
 */
public class ContactQuery {
	/** only these contacts; null for all */
	public String[] ids;
	/**
	 * false for either filter keeps contacts that lack that field.
	 */
	public boolean onlyWithPhoneNumbers;
	public boolean onlyWithCloudUsernames;
}
