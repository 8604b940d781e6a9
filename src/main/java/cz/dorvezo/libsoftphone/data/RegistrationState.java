package cz.dorvezo.libsoftphone.data;

/**
 * The SIP registration state of an account.
 */
public enum RegistrationState {
	/** no such account */
	None("No account"),
	/**
	 * Unlike None, an account exists here.
	 */
	NotRegistered("Not registered"),
	Registering("Registering"),
	Registered("Registered");

	private final String mLabel;

	RegistrationState(String label) {
		mLabel = label;
	}

	/**
	 * English text for display, not a key.
	 */
	public String getLabel() {
		return mLabel;
	}
}
