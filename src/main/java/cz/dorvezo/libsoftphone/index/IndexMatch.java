package cz.dorvezo.libsoftphone.index;

/**
 * A document that a search found.
 */
public class IndexMatch {
	/**
	 * This wraps only the document found, with no score or rank.
	 */
	public final IndexDocument document;

	public IndexMatch(IndexDocument document) {
		this.document = document;
	}
}
