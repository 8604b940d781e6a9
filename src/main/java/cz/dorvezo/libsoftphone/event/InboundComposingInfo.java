package cz.dorvezo.libsoftphone.event;

/**
 * Composing info that a remote party sent.
 */
public class InboundComposingInfo extends ComposingInfo {

	/**
	 * Same fields as ComposingInfo; only the type marks it as sent by a remote party.
	 */
	public InboundComposingInfo(EventStream stream, String accountId) {
		super(stream, accountId);
	}
}
