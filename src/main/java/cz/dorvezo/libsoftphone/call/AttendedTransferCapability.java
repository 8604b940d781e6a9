package cz.dorvezo.libsoftphone.call;

/**
 * How a call can be transferred to another call.
 */
public enum AttendedTransferCapability {
	/**
	 * getRedirectCapabilities gives this for any call not established.
	 */
	None,
	/** there is one other call to transfer to */
	Direct,
	/** the user picks one of the other calls */
	PickAnotherCall,
	/** there is no other call: the user places one to the target */
	NewCall
}
