package cz.dorvezo.libsoftphone.event;

/**
 * Whether someone is writing a message in a stream.
 */
public class ComposingInfo {
	public final EventStream stream;
	public final String accountId;
	/**
	 * The only field that can change after construction.
	 */
	public boolean active;

	public ComposingInfo(EventStream stream, String accountId) {
		this.stream = stream;
		this.accountId = accountId;
	}
}
