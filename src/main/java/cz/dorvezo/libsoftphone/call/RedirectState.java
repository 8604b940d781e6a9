package cz.dorvezo.libsoftphone.call;

/**
 * How far a redirect got.
 */
public enum RedirectState {
	/**
	 * No redirect under way. finish returns here right after Succeeded or Failed.
	 */
	Idle("Idle"),
	/** the call to redirect is chosen; the target is not */
	SourceAssigned("Choose where to redirect the call"),
	/** an attended transfer has its target call and can be performed */
	TargetAssigned("Ready to transfer"),
	Succeeded("Redirected"),
	Failed("Redirect failed");

	private final String mLabel;

	RedirectState(String label) {
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

	public boolean isFailed() {
		return this == Failed;
	}
}
