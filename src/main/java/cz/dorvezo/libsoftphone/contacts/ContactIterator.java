/*
 * Walks a list of contact records once, in list order, handing out each record as a JSON
 * dictionary.
 */
package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.Json;

import java.util.Iterator;
import java.util.List;

/**
 * Goes through contact records.
 */
public class ContactIterator {
	private final Iterator<Json.Dict> mRecords;

	public ContactIterator(List<Json.Dict> records) {
		mRecords = records.iterator();
	}

	public boolean hasNext() {
		return mRecords.hasNext();
	}

	public Json.Dict next() {
		// Throws once hasNext has returned false, as any Iterator does.
		return mRecords.next();
	}
}
