package cz.dorvezo.libsoftphone.contacts;

/**
 * A run of contacts listed under one heading, e.g. a letter.
 */
public class ContactSection {
	public final String title;
	/**
	 * How many contacts are listed under this title.
	 */
	public final int count;

	public ContactSection(String title, int count) {
		this.title = title;
		this.count = count;
	}
}
