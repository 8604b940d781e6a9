/*
 * Holds what getRedirectCapabilities computed for one call at one moment: whether it can be
 * forwarded or blind-transferred, how an attended transfer would pick its target, and the
 * candidate target calls.
 */
package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * The ways a call can be redirected now.
 */
public class RedirectCapabilities {
	private final boolean mCanForward;
	private final boolean mCanBlindTransfer;
	public final AttendedTransferCapability attendedTransferCapability;
	/** the other calls the call can be transferred to */
	public final CallEvent[] attendedTransferTargets;

	public RedirectCapabilities(boolean canForward, boolean canBlindTransfer, AttendedTransferCapability attendedTransferCapability,
			CallEvent[] attendedTransferTargets) {
		mCanForward = canForward;
		mCanBlindTransfer = canBlindTransfer;
		this.attendedTransferCapability = attendedTransferCapability;
		this.attendedTransferTargets = attendedTransferTargets;
	}

	public boolean canForward() {
		return mCanForward;
	}

	public boolean canBlindTransfer() {
		return mCanBlindTransfer;
	}

	/**
	 * True whenever a target can be reached: Direct, PickAnotherCall or NewCall.
	 */
	public boolean canAttendedTransfer() {
		return attendedTransferCapability != AttendedTransferCapability.None;
	}
}
