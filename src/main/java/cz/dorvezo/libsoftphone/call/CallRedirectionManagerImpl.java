/*
 * Runs at most one call redirect at a time, tracked as a type plus a state. Every change goes
 * through setState, which notifies all registered callbacks. A set*Source method starts a flow.
 * When the app places a call, onOutgoingCall either completes a forward or blind transfer at once,
 * or records the new call as an attended transfer's target. performAttendedTransfer then joins
 * source and target. finish reports Succeeded or Failed and then returns to None/Idle, so
 * listeners always see the outcome before the reset.
 */
package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.ArrayList;
import java.util.List;

public class CallRedirectionManagerImpl extends ServiceImpl<SDKServices.Service>
		implements CallRedirectionManager, CallRedirectionManagerCallbacks {
	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
	}


	private final ListenerHolder<OnStateChangedCallback> mCallbacks = new ListenerHolder<>();
	private RedirectType mType = RedirectType.None;
	private RedirectState mState = RedirectState.Idle;
	private CallEvent mSource;
	private CallEvent mTarget;

	@Override
	public Disposable registerOnStateChangedCallback(OnStateChangedCallback callback) {
		return mCallbacks.add(callback);
	}

	/**
	 * The fields are updated before callbacks run, so a callback that calls getState or
	 * getCurrentRedirectFlow sees the new values.
	 */
	private void setState(RedirectType type, RedirectState state) {
		mType = type;
		mState = state;
		mCallbacks.apply(callback -> callback.onStateChanged(type, state));
	}

	@Override
	public boolean canInitiateRedirect() {
		return mType == RedirectType.None;
	}

	private static boolean isRinging(Call.State state) {
		return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored;
	}

	@Override
	public RedirectCapabilities getRedirectCapabilities(CallEvent call) {
		// Forward needs a ringing incoming call and blind transfer needs an established one.
		// Attended targets are the other established calls, collected from every conference and
		// compared by identity. With no targets the capability is NewCall, with one it is Direct,
		// and with two or more it is PickAnotherCall.
		final Call.State state = Instance.Calls.getState(call);
		final boolean established = state == Call.State.Established;
		final List<CallEvent> targets = new ArrayList<>();
		if (established)
			for (String conference : Instance.Calls.Conferences.list())
				for (CallEvent other : Instance.Calls.Conferences.getCalls(conference))
					if (other != call && Instance.Calls.getState(other) == Call.State.Established)
						targets.add(other);
		final AttendedTransferCapability attended = !established ? AttendedTransferCapability.None
				: targets.isEmpty() ? AttendedTransferCapability.NewCall
				: targets.size() == 1 ? AttendedTransferCapability.Direct : AttendedTransferCapability.PickAnotherCall;
		return new RedirectCapabilities(isRinging(state), established, attended, targets.toArray(new CallEvent[0]));
	}

	@Override
	public RedirectType getCurrentRedirectFlow() {
		return mType;
	}

	@Override
	public RedirectState getState() {
		return mState;
	}

	@Override
	public void setForwardingSource(CallEvent call) {
		mSource = call;
		setState(RedirectType.Forward, RedirectState.SourceAssigned);
	}

	@Override
	public void setBlindTransferSource(CallEvent call) {
		mSource = call;
		setState(RedirectType.BlindTransfer, RedirectState.SourceAssigned);
	}

	@Override
	public void setAttendedTransferSource(CallEvent call) {
		// mTarget is cleared so a target left from an earlier flow does not match
		// isAttendedTransferTarget.
		mSource = call;
		mTarget = null;
		setState(RedirectType.AttendedTransfer, RedirectState.SourceAssigned);
	}

	@Override
	public boolean isAttendedTransferSource(CallEvent call) {
		return mType == RedirectType.AttendedTransfer && call == mSource;
	}

	@Override
	public boolean isAttendedTransferTarget(CallEvent call) {
		return mType == RedirectType.AttendedTransfer && call == mTarget;
	}

	@Override
	public boolean onOutgoingCall(CallEvent call) {
		// Only a source waiting for its target takes the call. After TargetAssigned, later
		// outgoing calls pass through untouched.
		if (mState != RedirectState.SourceAssigned || mSource == null)
			return false;
		switch (mType) {
			case Forward:
			case BlindTransfer:
				// Redirects to the transport URI of the placed call's first remote user. The last
				// argument is true only for Forward. Returning true keeps the call from being
				// placed.
				final boolean done = Instance.Calls.redirect(mSource, call.getRemoteUser(0).getTransportUri(), mType == RedirectType.Forward);
				finish(done);
				return true;
			case AttendedTransfer:
				// The new call becomes the target and is still placed, hence false.
				mTarget = call;
				setState(RedirectType.AttendedTransfer, RedirectState.TargetAssigned);
				return false;
			default:
				return false;
		}
	}

	@Override
	public void performAttendedTransfer() {
		if (mType != RedirectType.AttendedTransfer || mState != RedirectState.TargetAssigned)
			return;
		performAttendedTransferBetween(mSource, mTarget);
	}

	@Override
	public void performAttendedTransferBetween(CallEvent source, CallEvent target) {
		final boolean possible = Instance.Calls.getState(source) == Call.State.Established
				&& Instance.Calls.getState(target) == Call.State.Established;
		if (possible)
			Instance.Calls.Conferences.attendedTransfer(target, source);
		// mType is set so the outcome is reported as AttendedTransfer even when this is called
		// directly, outside a flow.
		mType = RedirectType.AttendedTransfer;
		finish(possible);
	}

	private void finish(boolean succeeded) {
		// The type is captured before the reset, so the outcome notification carries it. The
		// second setState then puts the manager back to None/Idle.
		final RedirectType type = mType;
		mSource = null;
		mTarget = null;
		setState(type, succeeded ? RedirectState.Succeeded : RedirectState.Failed);
		setState(RedirectType.None, RedirectState.Idle);
	}

	@Override
	public void cancelRedirect() {
		// Unlike finish, cancelling sends no Succeeded or Failed notification, only the return to
		// Idle.
		mSource = null;
		mTarget = null;
		setState(RedirectType.None, RedirectState.Idle);
	}
}
