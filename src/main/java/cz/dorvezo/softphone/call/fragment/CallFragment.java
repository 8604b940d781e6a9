/*
 * Drives the in-call screen. It reads the controlled call and the conference choice from the call
 * handler. It asks the library for state, hold, recording, security and audio data, and pushes the
 * results into a view object that reports taps back through the listener methods. Most library
 * callbacks funnel into updateAll, which refreshes the cached controlled call and then redraws the
 * controls and the call information. Two self-rescheduling runnables on the shared handler refresh
 * the audio energy bars every 250 ms, and the statistics, security indicators and DTMF
 * confirmation every second; onDestroyView cancels both.
 */
package cz.dorvezo.softphone.call.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.call.AttendedTransferCapability;
import cz.dorvezo.libsoftphone.call.RedirectCapabilities;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.call.RedirectType;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.Rate;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.call.ErrorCallInfo;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.dialog.CallListDialog;
import cz.dorvezo.softphone.call.dialog.DtmfConfirmationDialog;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.call.mvxview.CallFragmentViewMvx;
import cz.dorvezo.softphone.call.mvxview.CallFragmentViewMvxImpl;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.util.SecurityStatusParser;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Strings;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Objects;

public class CallFragment extends BaseCallFragment
		implements CallFragmentViewMvx.Listener, Listeners.OnAudioRouteChanged,
		Listeners.OnCallHoldStateChanged, Listeners.OnNetworkChangeDetected,
		Listeners.OnVideoFlowChanged, Listeners.OnEventsChanged,
		Listeners.OnCallRepositoryChanged, RateCallback, GuiCallHandler.Listener {

	/**
	 * SIP response code whose reason phrase replaces the generic error label in updateCallInfo
	 * when the phrase is non-empty.
	 */
	public static final String RESPONSE_404 = "404";

	public static final String TAG = CallFragment.class.getSimpleName();
	public static final Log LOG = new Log(CallFragment.class);
	/**
	 * Kept as fields so the same Runnable instances reach removeCallbacks, which matches queued
	 * callbacks by identity; a new method reference each time would not match.
	 */
	private final Runnable mEnergyRunnable = this::updateAudioEnergyBars;
	private final Runnable mPeriodicUpdateRunnable = this::periodicUpdate;
	/**
	 * Runs when the system toggles touch exploration; it only re-registers the keypad touch
	 * listener and does not update mIsTalkBackEnabled.
	 */
	private final AccessibilityManager.TouchExplorationStateChangeListener
			mTouchExplorationStateChangeListener = this::registerKeypadTouchListener;
	private CallFragmentViewMvx mCallFragmentViewMvx;
	/**
	 * Captured on the first Error state seen and posted as an event by onRetryClicked, which then
	 * clears it so a later error can be captured again.
	 */
	private ErrorCallInfo mCurrentErrorCallInfo;
	private CallActionListener mCallActionListener;
	/**
	 * State seen on the previous single-call updateCallInfo pass, used to detect that an incoming
	 * state has just been left.
	 */
	protected Call.State mLastSate;
	protected SecurityStatusParser mParser;
	/**
	 * True only for the one pass that ran the expand transition after an incoming state; reset on
	 * incoming states and on the following non-incoming pass.
	 */
	private boolean mTransitionExecuted;
	private ImageLoader mImageLoader;
	/**
	 * Read once in onCreateView; later accessibility changes do not update it.
	 */
	private boolean mIsTalkBackEnabled;
	/**
	 * Starts from the current network and follows onNetworkChangeDetected; updateCallInfo compares
	 * it with Network.None on failed calls.
	 */
	private Network mLastNetwork;
	private boolean mSmart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader, network snapshot and security parser are created once per fragment and
		// reused if the view is recreated.
		mImageLoader = ImageLoader.create(requireContext());
		mLastNetwork = Instance.Network.get();
		mParser = new SecurityStatusParser();
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		// TalkBack state is sampled before building the view because the view takes it as a
		// constructor flag.
		mIsTalkBackEnabled = Utils.isTalkBackEnabled();
		mCallFragmentViewMvx = new CallFragmentViewMvxImpl(inflater, container, mIsTalkBackEnabled);
		setBaseView((BaseCallViewMvx) mCallFragmentViewMvx);
		mCallFragmentViewMvx.registerListener(this);

		// The listener added here is removed in onDestroyView, pairing one registration with each
		// view creation.
		AccessibilityManager accessibilityManager =
				AndroidUtil.getSystemService(AccessibilityManager.class);
		if (accessibilityManager != null) {
			accessibilityManager.addTouchExplorationStateChangeListener(
					mTouchExplorationStateChangeListener);
		}

		// The first refresh runs synchronously so the returned view already shows the current
		// call; periodicUpdate then starts the one-second loop, which ends on its own when no
		// non-terminal call remains and is restarted only by a later onCreateView.
		onControlledCallChanged(mGuiCallHandler.getControlledCall(),
				mGuiCallHandler.shouldPresentConference());
		periodicUpdate();
		return mCallFragmentViewMvx.getRootView();
	}

	@Override
	public void onControlledCallChanged(final CallEvent controlledCall,
			final boolean presentConference) {
		// A null call skips the rate query and leaves the old rate text; updateAll still runs and
		// reads the controlled call from the handler again rather than using this parameter.
		if (controlledCall != null) {
			Handle handle = null;

			// Request the rate for outgoing calls (direction 2); the result arrives in onRateReceived
			String phoneNumber;
			if (controlledCall.getDirection() == Event.DIRECTION_OUTGOING
					&& controlledCall.getRemoteUser() != null
					&& (phoneNumber = controlledCall.getRemoteUser().getTransportUri()) != null) {
				final String fromId = Instance.Registration.getDefaultAccountId();
				handle = Instance.Registration.queryRate(fromId, phoneNumber, this);
			}

			// A null handle means no query was sent (not outgoing, no remote user or no transport
			// URI) or queryRate returned none, so any old rate text is cleared.
			if (handle == null) {
				setRateText(null);
			}
		}

		updateAll();
	}

	/**
	 * Every full redraw goes through here. The cached controlled call and conference flag are
	 * refreshed from the handler first, then controls and call information are rebuilt from one
	 * state snapshot. A null call or a detached fragment (null context) stops it, and a null
	 * function set skips both redraws.
	 */
	private void updateAll() {
		mControlledCall = mGuiCallHandler.getControlledCall();
		mConferenceSelected = mGuiCallHandler.shouldPresentConference();

		if (mControlledCall == null || getContext() == null) {
			LOG.debug("UpdateAll controlled call null %b", mControlledCall == null);
			return;
		}

		final Call.State state = Instance.Calls.getState(mControlledCall);

		final CallFunctions functions =
				CallFunctions.getFunctions(mControlledCall, state, mConferenceSelected);
		if (functions == null) {
			return;
		}
		updateControls(mControlledCall, state, functions, mConferenceSelected);
		updateCallInfo(mControlledCall, state, mConferenceSelected);
	}

	@Override
	public void onMediaStatusChanged(CallEvent call) {
		super.onMediaStatusChanged(call);
		if (mCallFragmentViewMvx == null || getContext() == null) {
			return;
		}
		// The conference layout applies only when the controlled call is a conference and the
		// conference is selected; the full-screen button follows the incoming video of the event's
		// call, which may differ from the controlled call.
		boolean presentConference = CallUtil.isConference(mControlledCall) && mConferenceSelected;
		final Call.State state = Instance.Calls.getState(mControlledCall);
		final StreamAvailability videoAvailable = Instance.Calls.isVideoAvailable(call);
		mCallFragmentViewMvx.updateFullScreenVideoButtonVisibility(videoAvailable.incoming);

		final CallFunctions functions =
				CallFunctions.getFunctions(mControlledCall, state, presentConference);
		if (functions == null) {
			return;
		}
		mCallFragmentViewMvx.updateControls(functions);
	}

	@Override
	public void onCallInfoClicked() {
		getDialogManager().showCallInfoDialog();
	}

	@Override
	public void onNetworkChangeDetected(final Network newNetwork) {
		mLastNetwork = newNetwork;
	}

	@Override
	public void onCallStateChanged(final CallEvent call, final Call.State state) {
		super.onCallStateChanged(call, state);
		// Only the first error is kept; later Error states leave the stored info until
		// onRetryClicked posts and clears it.
		if (state == Call.State.Error && mCurrentErrorCallInfo == null) {
			mCurrentErrorCallInfo = new ErrorCallInfo(call);
		}
		updateAll();
	}

	@Override
	public void onStateChanged(final RedirectType type, final RedirectState state) {
		super.onStateChanged(type, state);
		// Check whether controlled call is in the repository and return after if it is not
		if (!CallUtil.isCallInRepository(mControlledCall)) return;

		// Redirect changes redraw only the controls, using the conference flag cached by the last
		// updateAll.
		final Call.State callState = Instance.Calls.getState(mControlledCall);
		updateControls(mControlledCall, callState,
				CallFunctions.getFunctions(mControlledCall, callState, mConferenceSelected),
				mConferenceSelected);
	}

	@Override
	public void onEventsChanged(final ChangedEvents events, final ChangedStreams streams) {
		// Update only when some events changed
		if (events.eventIds != null && events.eventIds.length > 0) {
			updateAll();
		}
	}

	@Override
	public void onVideoFlowChanged(final boolean incoming, final boolean outgoing) {
		// Only incoming video decides the full-screen button; the outgoing flag is ignored.
		mCallFragmentViewMvx.updateFullScreenVideoButtonVisibility(incoming);
	}

	private void updateCallInfo(
			final CallEvent call,
			final Call.State state,
			boolean isConference) {
		if (mCallFragmentViewMvx == null) {
			return;
		}
		// A new CallInfo is built on each pass and handed to the view at the end, so fields a
		// branch does not set keep CallInfo's defaults.
		final CallInfo callInfo = new CallInfo();
		String customDiversionHeader = call.getAttribute("Diversion");
		// For incoming calls (direction 1) show the Diversion header as the account title
		// when the account enables it
		if (call.getDirection() == Event.DIRECTION_INCOMING
				&& !TextUtils.isEmpty(customDiversionHeader)
				&& AccountUtil.isAccountLevelDiversionHeaderEnabled(call.getAccountId())) {
			callInfo.setIncomingAccountTitle(customDiversionHeader);
		} else {
			callInfo.setIncomingAccountTitle(call.getAccountHint());
		}
		String stateLabel = state.getLabel();

		// For a 404 failure with a phrase, for example code "404" and phrase "Not Found", the
		// label becomes "Not Found"; other codes keep state.getLabel().
		if (state == Call.State.Error) {
			ResponseStatusLine sipStatusLine = Instance.Calls.getInviteResponseStatusLine(call);
			if (RESPONSE_404.equals(sipStatusLine.code)
					&& !TextUtils.isEmpty(sipStatusLine.phrase)) {
				stateLabel = sipStatusLine.phrase;
			}
		}

		callInfo.setCurrentCallState(stateLabel);
		callInfo.setCallHd(CallUtil.callUsesHDAudio(call));

		final Call.HoldStates holdStates = mGuiCallHandler.isHeldControlledCall();
		callInfo.setCallHoldState(getHoldStateText(holdStates, state));
		if (state == Call.State.Error && mLastNetwork == Network.None) {
			callInfo.setCallNumber(
					AndroidUtil.getResources().getString(R.string.alert_no_network));
		}

		if (isConference) {
			callInfo.setConferenceMode(true);
			// The title nests the participant count string inside the conference label, counting
			// members of the controlled call's conference.
			callInfo.setCallUsername(getString(R.string.lbl_conference_call,
					getString(R.string.lbl_participants,
							Instance.Calls.Conferences.getSize(mControlledCall))));

			// The number line joins every member's transport URI with a comma and a space, so two
			// members give "a, b".
			final StringBuilder sb = new StringBuilder();
			for (final CallEvent event : Instance.Calls.Conferences.getCalls(call)) {
				final RemoteUser remoteUser = event.getRemoteUser();

				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(remoteUser.getTransportUri());
			}

			callInfo.setCallNumber(sb.toString());
			callInfo.setShowSwapCall(false);

			// Remove loaded avatar image here
			mCallFragmentViewMvx.setUserImageDrawable(null);
			// Conferences use a fixed background color instead of one picked from a party.
			callInfo.setBackgroundColor(AndroidUtil.getColor(R.color.call_screen_bg));

			mCallFragmentViewMvx.animateCallActionsView(false);
		} else {
			// Swap is offered only when more than one group has non-terminal calls; two separate
			// calls give a count of 2 and show it.
			callInfo.setShowSwapCall(CallUtil.getGroupsWithNonTerminalCallsCount() > 1);
			callInfo.setConferenceMode(false);

			final RemoteUser remotePeer = call.getRemoteUser();
			final String userName = Util.getUserName(remotePeer);
			// The party is matched against the default account before it is used for both the
			// avatar and the background color.
			final StreamParty party = new StreamParty(remotePeer.getTransportUri());
			party.match(Instance.Registration.getDefaultAccountId());
			callInfo.setCallUsername(userName);

			final String contactLabel = Strings.get(remotePeer.getContactLabel());
			// A label "mobile" with URI "123" gives "mobile 123"; an empty label leaves only the
			// URI.
			final String callNumber = TextUtils.isEmpty(contactLabel)
					? remotePeer.getTransportUri()
					: contactLabel + " " + remotePeer.getTransportUri();
			callInfo.setCallNumber(callNumber);
			loadAvatarImage(party);
			callInfo.setBackgroundColor(AvatarDrawable.pickColor(party));
			if (state == Call.State.Established) {
				animateCallActionsView(false);
			}
			final boolean isIncoming = state == Call.State.IncomingTrying
					|| state == Call.State.IncomingRinging
					|| state == Call.State.IncomingIgnored;

			// Incoming states keep the view collapsed and arm the transition for the first
			// non-incoming state.
			if (isIncoming) {
				mTransitionExecuted = false;
				mCallFragmentViewMvx.adjustViewHeight(false, false);

			} else {
				// Trace: IncomingRinging then Established gives executing true once, because
				// mLastSate is incoming and the flag is false, and the flag is set. The next
				// Established pass sees mLastSate Established, so executing and the flag both
				// become false. Expansion itself depends only on Established or an outgoing
				// direction.
				boolean executing =
						(!mTransitionExecuted && (mLastSate == Call.State.IncomingTrying
								|| mLastSate == Call.State.IncomingRinging
								|| mLastSate == Call.State.IncomingIgnored));
				boolean expand = state == Call.State.Established
						|| call.getDirection() == Event.DIRECTION_OUTGOING;

				mCallFragmentViewMvx.adjustViewHeight(expand, executing);
				mTransitionExecuted = executing;
			}
			// Updated only in the single-call branch, so conference passes leave the previous
			// value in place.
			mLastSate = state;
		}

		mCallFragmentViewMvx.updateCallInfo(callInfo);
	}

	/**
	 * Redraws the buttons from the function set, then the recording animation, control visibility,
	 * DTMF text and energy bars, and finally the timer, hold text and security indicators.
	 */
	private void updateControls(final CallEvent call, final Call.State state,
			final CallFunctions functions, boolean isConference) {

		if (mCallFragmentViewMvx == null) {
			return;
		}

		mCallFragmentViewMvx.updateControls(functions);

		final Call.RecordingStatus recordingStatus = Instance.Calls.isRecording(call);

		// Any recording state other than Recording stops the animation.
		switch (recordingStatus.state) {
			case Recording:
				mCallFragmentViewMvx.startRecordButtonAnimation();
				break;
			default:
				mCallFragmentViewMvx.stopRecordButtonAnimation();
				break;
		}

		// Failed calls and ringing or trying incoming calls hide the controls and close an open
		// keypad. Established, Trying, Ringing and conference show them, with the second flag true
		// only for Established. Other states leave visibility as it was.
		if (state.isFailed()
				|| state == Call.State.IncomingRinging
				|| state == Call.State.IncomingTrying) {

			mCallFragmentViewMvx.setCallControlsViewVisibility(View.GONE, false);
			if (mCallFragmentViewMvx.isInKeypad()) {
				mCallFragmentViewMvx.hideKeypad();
			}
		} else {
			if (state == Call.State.Established
					|| state == Call.State.Trying
					|| state == Call.State.Ringing
					|| isConference) {
				mCallFragmentViewMvx.setCallControlsViewVisibility(
						View.VISIBLE, (state == Call.State.Established));
			}
		}

		// Only an established call feeds the energy bars: it starts the 250 ms loop through
		// updateAudioEnergyBars, while any other state hides the bars and cancels the loop.
		if (state == Call.State.Established) {
			updateAudioEnergyBars();
			// Digits are written only when non-empty, so an empty string leaves the current text.
			if (!TextUtils.isEmpty(Instance.Calls.getDtmfDigits(call))) {
				mCallFragmentViewMvx.setDtmfViewText(Instance.Calls.getDtmfDigits(call));
			}
			// Hide keypad in case call is put on hold
			if (mGuiCallHandler.isHeldControlledCall().isLocallyOrRemotelyHeld()) {
				mCallFragmentViewMvx.hideKeypad();
			}
		} else {
			stopEnergyRunnable();
		}

		updateCallTimer();
		updateHoldDisplay();
		updateZrtpGui();
	}

	private void animateCallActionsView(boolean show) {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.animateCallActionsView(show);
		}
	}

	private void hideZrtpViews() {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.hideZrtpViews();
		}
	}

	private void hideSecurityLockViews() {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.hideSecurityLockViews();
		}
	}

	private void showZrtpGui(CallEvent call, SecurityStatus status) {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.showZrtpGui(call, status);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns false and leaves the item to other handlers unless the view shows the party as
		// verified; once verified it consumes the item even when no call is controlled.
		if (mCallFragmentViewMvx == null || !mCallFragmentViewMvx.isPartyVerified()) {
			return false;
		}
		if (updateControlledCall()) {
			showPbxDialog();
		}
		return true;
	}

	@Override
	public void onAudioRouteChanged(AudioRoute indicator) {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.setCallAudioRouteIcon(indicator);
		}
	}

	@Override
	public void onCallHoldStateChanged(CallEvent call, Call.HoldStates hold) {
		updateAll();
	}

	@Override
	public void onCallRepositoryChanged() {
		updateAll();
	}

	@Override
	public void onIgnoreClicked() {
		// Like most handlers here, acts only when updateControlledCall returns true; otherwise the
		// tap is dropped.
		if (updateControlledCall()) {
			Instance.Calls.ignoreIncoming(mControlledCall);
		}
	}

	@Override
	public void onRetryClicked() {
		//Ignore click when the activity is finishing
		if (getActivity().isFinishing()) {
			return;
		}
		// Retry closes only a terminal call, then posts the stored error info, if any, and clears
		// it.
		if (updateControlledCall() && CallUtil.isTerminal(mControlledCall)) {
			Instance.Calls.close(mControlledCall);
			if (mCurrentErrorCallInfo != null) {
				Instance.Events.post(mCurrentErrorCallInfo.get());
				mCurrentErrorCallInfo = null;
			}
		}
	}

	@Override
	public void onCloseClicked() {
		//Ignore click when the activity is finishing
		if (getActivity().isFinishing()) {
			return;
		}
		// Closing goes through the call handler rather than the library directly.
		mGuiCallHandler.closeControlledCall();
	}

	@Override
	public void onForwardClicked() {
		// Forwarding needs a controlled call, a redirect that can start now, and forward
		// capability for this call; the source is recorded before switching to the keypad tab.
		if (updateControlledCall() && mCallRedirectionManager.canInitiateRedirect() && mCallRedirectionManager.getRedirectCapabilities(mControlledCall).canForward()) {
			mCallRedirectionManager.setForwardingSource(mControlledCall);
			onHomeClicked(Tab.KEYPAD);
		}
	}

	@Override
	public void onVerifiedClicked() {
		if (mCallFragmentViewMvx == null) {
			return;
		}
		if (updateControlledCall()) {
			// With the caller-id feature on, verification goes through the dialog, which can also
			// set a caller id; otherwise the view is marked verified and the library flag is set
			// directly.
			if (CallUtil.isZrtpCallerIdFeatureOn(mControlledCall)) {
				showPbxDialog();
			} else {
				mCallFragmentViewMvx.setPartyVerified(true);
				Instance.Security.ZRTP.setSasVerified(mControlledCall, true);
			}
		}
	}

	@Override
	public void onToggleEnrollmentClicked() {
		if (updateControlledCall()) {
			Call.State state = Instance.Calls.getState(mControlledCall);
			// While Established, toggling requires a parsed security status whose audio key
			// exchange is ZRTP; in every other state the toggle is sent without that check.
			SecurityStatus parsed = mParser.parse(mControlledCall.transients.get("security"));
			if ((state == Call.State.Established) && (parsed == null || (parsed.audio.keyExchange !=
					SecurityStatus.KeyExchange.ZRTP))) {
				return;
			}
			Instance.Security.ZRTP.toggleEnrollmentAccepted(mControlledCall);
		}
	}

	@Override
	public void onDismissClicked() {
		if (updateControlledCall()) {
			Instance.Security.ZRTP.dismissSas(mControlledCall);
		}
	}

	@Override
	public void onCompleteAttendedTransferClicked() {
		// Completion runs only once a target is assigned; other redirect states ignore the tap.
		if (mCallRedirectionManager.getState() == RedirectState.TargetAssigned) {
			mCallRedirectionManager.performAttendedTransfer();
		}
	}

	@Override
	public void onCancelTransferClicked() {
		mCallRedirectionManager.cancelRedirect();
		// Redraws after cancelling so the controls reflect the reset redirect state.
		updateAll();
	}

	@Override
	public void onZrtpClicked() {
		showPbxDialog();
	}

	private void onCameraSwitchClicked(CameraInfo.Position position) {
		switchCamera(position);
	}

	@Override
	public void onSpeakerClicked() {
		// More than two routes opens a chooser. Exactly two toggles between Speaker and Receiver:
		// a current Speaker gives Receiver, and any other current route gives Speaker. Fewer than
		// two does nothing.
		final AudioRoute[] routes = Instance.Audio.getAvailableCallAudioRoutes();
		if (routes.length > 2) {
			getDialogManager().showAudioRouteSelectionDialog();
		} else if (routes.length == 2) {
			final AudioRoute currentRoute = Instance.Audio.getCurrentHardwareAudioRoute();
			final AudioRoute nonCurrentAudioRoute =
					currentRoute == AudioRoute.Speaker ? AudioRoute.Receiver : AudioRoute.Speaker;
			Instance.Audio.setCallAudioRoute(nonCurrentAudioRoute);
		}
	}

	@Override
	public void onCameraClicked() {
		// Without a camera map there is nothing to choose; the chosen position comes back through
		// onCameraSwitchClicked.
		if (mCameras == null) {
			return;
		}
		getDialogManager().showCameraSelectionDialog(mCameras.keySet(), this::onCameraSwitchClicked);
	}

	@Override
	public void onFullScreenClicked() {
		if (mCallActionListener != null) {
			mCallActionListener.onFullScreenClicked();
		}
	}

	@Override
	public void onCrmInfoClicked() {
		// Ignore when have no call
		if (CallUtil.getGroupsWithNonTerminalCallsCount() <= 0) {
			return;
		}

		if (updateControlledCall()) {
			// A null URI leaves the tap without effect; otherwise the URI is opened with a generic
			// view intent.
			Uri crmInfoUri = CallUtil.getCrmInfoUri(mControlledCall);

			if (crmInfoUri != null) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, crmInfoUri);
				startActivity(intent);
			}
		}
	}

	/**
	 * Result of the verification dialog. An empty caller id keeps the stored one, while the
	 * verified flag is always written to the library and mirrored in the view.
	 */
	private void onSasVerified(final String newCallerId, boolean verified) {
		if (!updateControlledCall()) {
			return;
		}
		if (!TextUtils.isEmpty(newCallerId)) {
			Instance.Security.ZRTP.setCallerId(mControlledCall, newCallerId);
		}
		Instance.Security.ZRTP.setSasVerified(mControlledCall, verified);
		mCallFragmentViewMvx.onSasVerified(newCallerId, verified);
	}

	@Override
	public void setCameraIcon(Drawable drawable) {
		if (mCallFragmentViewMvx != null)
			mCallFragmentViewMvx.setVideoActionDrawable(drawable);
	}

	@Override
	public void changeMuteState(boolean isMuted) {
		if (mCallFragmentViewMvx == null) {
			return;
		}
		mCallFragmentViewMvx.changeMuteState(isMuted);
	}

	private void updateHoldDisplay() {
		if (mCallFragmentViewMvx == null) {
			return;
		}
		if (updateControlledCall()) {
			// Reads the call and its hold flags from the handler and formats them with
			// getHoldStateText, so the text matches what updateCallInfo shows.
			final CallEvent call = Objects.requireNonNull(mGuiCallHandler.getControlledCall());
			final Call.HoldStates holdStates = mGuiCallHandler.isHeldControlledCall();
			final String holdStateText =
					getHoldStateText(holdStates, Instance.Calls.getState(call));
			mCallFragmentViewMvx.changeHoldState(holdStateText);
		}
	}

	private void updateCallTimer() {
		final CallEvent call = mGuiCallHandler.getControlledCall();
		// The timer runs only for an established, not held call with a known establish time;
		// otherwise it stops, so a hold freezes it.
		final boolean shouldShowEstablished =
				call != null && Instance.Calls.getState(call) == Call.State.Established
						&& call.getTimeEstablished() != null
						&& !mGuiCallHandler.isHeldControlledCall().isLocallyOrRemotelyHeld();

		if (shouldShowEstablished) {
			// Converts the wall-clock establish time to the elapsed-realtime clock as base =
			// elapsedRealtime - currentTimeMillis + established. For example, elapsedRealtime
			// 100000, now 1000060000 and established 1000000000 give base 40000, which is 60 s
			// before the current elapsed time.
			mCallFragmentViewMvx.startCallElapsedTime(
					SystemClock.elapsedRealtime() - System.currentTimeMillis()
							+ call.getTimeEstablished().toMilliseconds());
		} else {
			mCallFragmentViewMvx.stopCallElapsedTime();
		}
	}

	private void showCallList(CallDialogManager.PickType type) {
		// Prevents stacking a second call list dialog; the pick returns through onCallPick.
		if (!getDialogManager().isShownDialog(CallListDialog.class)) {
			if (updateControlledCall()) {
				getDialogManager().showCallListDialog(mControlledCall, type, this::onCallPick);
			}
		}
	}

	private void switchToConference(String conferenceId) {
		mGuiCallHandler.switchToConference(conferenceId);
	}

	private void showPbxDialog() {
		if (mCallFragmentViewMvx == null) {
			return;
		}
		if (updateControlledCall()) {
			// When the parser returns null, no dialog is shown.
			SecurityStatus status = mParser.parse(mControlledCall.transients.get("security"));
			if (status == null) {
				return;
			}
			// PBX mode needs both the MITM flag in the status and the account setting. An empty
			// stored caller id falls back to the remote transport URI, or to "PBX" in PBX mode.
			final boolean isPbx = status.audio.zrtp.mitm && CallUtil.isZrtpMitmInAccount(mControlledCall);
			String callerId = Instance.Security.ZRTP.getCallerId(mControlledCall);

			if (!isPbx && callerId.isEmpty()) {
				callerId = mControlledCall.getRemoteUser().getTransportUri();
			} else if (isPbx && callerId.isEmpty()) {
				callerId = "PBX";
			}

			getDialogManager().showPbxDialog(callerId, isPbx, this::onSasVerified);
		}
	}

	private void handleSecurity(SecurityStatus security,
			boolean zrtpMitmInAccount) {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.handleSecurity(security, zrtpMitmInAccount);
		}
	}

	private void onHomeClicked(Tab preferredTab) {
		if (mCallActionListener != null) {
			mCallActionListener.onHomeClicked(preferredTab);
		}
	}

	private void setConferenceSelected() {
		if (updateControlledCall()) {
			mGuiCallHandler.setControlledConference(
					Instance.Calls.Conferences.get(mControlledCall));
		}
	}

	/**
	 * Keeps its own reference with the extended listener type so home, status bar and full-screen
	 * requests can be forwarded.
	 */
	public void setCallActionListener(final CallActionListener listener) {
		super.setCallActionListener(listener);
		mCallActionListener = listener;
	}

	// Load avatar image and set them to ui with given contact stream party
	private void loadAvatarImage(StreamParty streamParty) {
		// The callback sets the loaded bitmap, or the themed default avatar when the bitmap is
		// null.
		mImageLoader.loadStreamPartyAvatar(streamParty, true,
				(bitmap) -> {
					Drawable drawable;
					if (bitmap == null) {
						drawable = Theme.getDrawable("@avatar");
					} else {
						drawable = new BitmapDrawable(getResources(), bitmap);
					}
					mCallFragmentViewMvx.setUserImageDrawable(drawable);
				});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both periodic loops are cancelled here so no queued runnable touches the destroyed view.
		AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
		AndroidUtil.handler.removeCallbacks(mPeriodicUpdateRunnable);
		final AccessibilityManager accessibilityManager =
				AndroidUtil.getSystemService(AccessibilityManager.class);
		if (accessibilityManager != null) {
			accessibilityManager.removeTouchExplorationStateChangeListener(
					mTouchExplorationStateChangeListener);
		}
	}

	private void updateAudioEnergyBars() {
		// Stops rescheduling once the activity is gone or finishing.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// While any non-terminal call exists, the bars are redrawn from the handler's energy
		// values and the method reposts itself after 250 ms; otherwise the bars are hidden and the
		// loop ends.
		if (Instance.Calls.getNonTerminalCount() > 0 && updateControlledCall()) {
			final GuiCallHandler.CallEnergy callEnergy = mGuiCallHandler.getControlledCallEnergy();
			mCallFragmentViewMvx.updateAudioEnergyBars(callEnergy.incoming, callEnergy.outgoing);

			AndroidUtil.handler.postDelayed(mEnergyRunnable, 250);
		} else {
			stopEnergyRunnable();
		}
	}

	private void stopEnergyRunnable() {
		// Hides the bars as well as cancelling the post, so the last levels do not stay on screen.
		mCallFragmentViewMvx.hideAudioEnergyBars();
		AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
	}

	@Override
	public void onJoinClicked() {
		// Join works only on a call that is not terminal; the alternatives are the other
		// conferences it can merge with.
		if (updateControlledCall() && !Instance.Calls.getState(mControlledCall).isTerminal()) {
			final String conferenceId = Instance.Calls.Conferences.get(mControlledCall);
			ArrayList<String> alternativeConferences = CallUtil.getAlternativeConferences(mControlledCall);
			// If we have no conferences we shall not report the action
			if (alternativeConferences.isEmpty()) {
				LOG.debug("Have no conferences to be merged with.");
			} else if (alternativeConferences.size() == 1) {
				// If we have only one we merge it automatically.
				CallUtil.join(conferenceId, alternativeConferences.get(0));
				// After an automatic merge, the merged conference becomes the controlled one.
				setConferenceSelected();
			} else {
				// If we have more ask the user which one he wants.
				showCallListToPickCall(CallDialogManager.PickType.Conference);
			}
		}
	}

	@Override
	public void onAddCallClicked() {
		// When the hold-on-add setting is on, the current call is held before moving to the
		// keypad; a null setting value throws.
		final Boolean holdPreviousCall = SoftphoneGuiContext.instance().holdOnAddCall.get();
		if (Objects.requireNonNull(holdPreviousCall)) {
			mGuiCallHandler.setHeldControlledCall(true);
		}
		onHomeClicked(Tab.KEYPAD);
	}

	@Override
	public void onAttendedTransferClicked() {
		// Needs both a controlled call and a redirect that can start now.
		if (!updateControlledCall() || !mCallRedirectionManager.canInitiateRedirect()) {
			LOG.warning("Attended transfer attempted without a selected call?");
			return;
		}
		final RedirectCapabilities capabilities =
				mCallRedirectionManager.getRedirectCapabilities(mControlledCall);
		if (!capabilities.canAttendedTransfer()) {
			LOG.info("Attended cannot be performed at this time.");
			return;
		}
		//Transfer directly to the known target call.
		if (capabilities.attendedTransferCapability
				== AttendedTransferCapability.Direct) {
			// Direct mode uses the first listed target.
			mCallRedirectionManager.performAttendedTransferBetween(mControlledCall,
					capabilities.attendedTransferTargets[0]);
		} else if (capabilities.attendedTransferCapability
				== AttendedTransferCapability.PickAnotherCall) {
			// PickAnotherCall lets the user choose among existing calls; any other capability
			// records the source and opens the keypad to dial a target.
			showCallListToPickCall(CallDialogManager.PickType.AttendedTransfer);
		} else {
			mCallRedirectionManager.setAttendedTransferSource(mControlledCall);
			onHomeClicked(Tab.KEYPAD);
		}
	}

	public CallActionListener getCallActionListener() {
		return mCallActionListener;
	}

	@Override
	public void onRecordClicked() {
		if (!isRecordingPossible()) {
			return;
		}
		if (!updateControlledCall() || Instance.Calls.getState(mControlledCall).isTerminal()) {
			return;
		}

		// Toggles recording: any state other than Recording starts it, and Recording stops it.
		final boolean currentlyStopped =
				Instance.Calls.isRecording(mControlledCall).state !=
						Call.RecordingStatus.State.Recording;
		Instance.Calls.setRecording(mControlledCall, currentlyStopped);
	}

	@Override
	public void onHoldClicked() {
		toggleCallHold();
	}

	@Override
	public void onSplitClicked() {
		if (!updateControlledCall()) {
			return;
		}
		if (!CallUtil.isConference(mControlledCall)) {
			return;
		}
		// With the conference selected, the whole conference id is split; otherwise only the
		// controlled call is split out.
		if (mConferenceSelected) {
			CallUtil.split(Instance.Calls.Conferences.get(mControlledCall));
		} else {
			CallUtil.split(mControlledCall);
		}
	}

	@Override
	public void onTransferClicked() {
		if (!updateControlledCall()) {
			return;
		}
		// A selected conference uses the transfer dialog; a single call starts a blind transfer
		// only if allowed, then opens the keypad.
		if (mConferenceSelected) {
			getDialogManager().showCallTransferDialog();
		} else {
			final RedirectCapabilities capabilities =
					mCallRedirectionManager.getRedirectCapabilities(mControlledCall);
			if (capabilities.canBlindTransfer()) {
				mCallRedirectionManager.setBlindTransferSource(mControlledCall);
				onHomeClicked(Tab.KEYPAD);
			}
		}
	}

	@Override
	public void onKeypadKeyTouchUp() {
		Instance.Audio.dtmfOff();
	}

	public boolean onBackClicked() {
		// The view gets the first chance to handle back; otherwise any running redirect is
		// cancelled and false lets the caller continue the back navigation.
		if (mCallFragmentViewMvx != null && mCallFragmentViewMvx.onBackClicked()) {
			return true;
		}

		//Reset any in-progress redirect
		if (mCallRedirectionManager.getCurrentRedirectFlow() != RedirectType.None) {
			mCallRedirectionManager.cancelRedirect();
		}
		return false;
	}

	@Override
	public void onKeypadKeyTouchDown(char key) {
		if (mCallFragmentViewMvx != null) {
			// Shows the digits, then starts the tone for the key, which onKeypadKeyTouchUp stops;
			// the char is cast to byte, so '5' is sent as its character code 53.
			mCallFragmentViewMvx.setDtmfViewText(Instance.Calls.getDtmfDigits(mControlledCall));
			Instance.Audio.dtmfOn((byte) key);
		}
	}

	@Override
	public void onKeypadKeyClicked(char key) {
		if (mCallFragmentViewMvx != null && updateControlledCall()) {
			// With TalkBack on at view creation, the tone is started and stopped within the click
			// itself.
			if (mIsTalkBackEnabled) {
				Instance.Audio.dtmfOn((byte) key);
			}
			mCallFragmentViewMvx.setDtmfViewText(Instance.Calls.getDtmfDigits(mControlledCall));
			if (mIsTalkBackEnabled) {
				Instance.Audio.dtmfOff();
			}
		}
	}

	@Override
	public void onClearDtmfDigits() {
		if (!updateControlledCall()) {
			return;
		}
		Instance.Calls.clearDtmfDigits(mControlledCall);
	}

	@Override
	public void onCommandsButtonClicked() {
		ActionButtonStorage actionButtonStorage =
				SoftphoneGuiContext.instance().getActionButtonStorage();
		// No buttons logs a warning. One button runs its action directly unless its type is
		// Invalid. More buttons show the button list.
		int buttonCount = actionButtonStorage.getItemCount();
		if (buttonCount == 0) {
			LOG.warning("No action to perform!");
		} else if (buttonCount == 1) {
			Action action = actionButtonStorage.getItem(0).getAction();

			if (action.type == Action.Type.Invalid) {
				return;
			}
			onActionClicked(action);
		} else {
			mCallFragmentViewMvx.showDtmfButtons();
		}
	}

	@Override
	public void onActionClicked(Action action) {
		if (!updateControlledCall()) {
			return; // Some call should be controlled
		}
		// The action value is sent as a DTMF command on the controlled call.
		SoftphoneGuiContext.instance().executeDtmfCommand(mControlledCall, action.value);
	}

	/**
	 * Handles picks from the call list dialog: id is the pick purpose, call the chosen call, and
	 * data a conference id.
	 */
	private void onCallPick(final CallDialogManager.PickType id, final CallEvent call,
			final String data) {
		switch (id) {
			case Conference:
				if (!updateControlledCall()) {
					return;
				}
				// Joins the picked conference into the controlled call's conference, then selects
				// the conference view only when it now holds more than one call.
				CallUtil.join(Instance.Calls.Conferences.get(mControlledCall), data);
				mConferenceSelected = (Instance.Calls.Conferences.getCalls(mControlledCall).length > 1);
				setConferenceSelected();
				break;

			case AttendedTransfer:
				if (!updateControlledCall()) {
					return;
				}
				// The transfer runs between the controlled call and the picked call only if a
				// redirect can still start.
				if (mCallRedirectionManager.canInitiateRedirect()) {
					mCallRedirectionManager.performAttendedTransferBetween(mControlledCall, call);
				}
				return;

			case Switch:
				switchToConference(data);
				break;

			case AnotherCallConference: {
				// For another conference, its first member becomes the controlled call with the
				// conference view selected; an empty conference changes nothing.
				CallEvent conferenceCalls[] = Instance.Calls.Conferences.getCalls(data);
				if (conferenceCalls.length > 0) {
					onCallEventSelected(conferenceCalls[0], true);
				}
				break;
			}
			case AnotherCall:
				if (call != null) {
					onCallEventSelected(call, false);
				}
				break;
		}
	}

	@Override
	public void executeDtmfAndClear(boolean clear) {
		if (updateControlledCall()) {
			// Runs the pending DTMF on the controlled call, clearing it when the flag asks for
			// that.
			Instance.Calls.executeDtmfAndClear(mControlledCall, clear);
		}
	}

	@Override
	public void onRateReceived(Rate.Record rate) {
		if (mCallFragmentViewMvx == null) {
			return;
		}
		// Rates are shown only for outgoing calls
		if (!updateControlledCall() || mControlledCall.getDirection() != Event.DIRECTION_OUTGOING) {
			return;
		}
		// A present "smart" attribute selects the smart call price; a missing price or formatted
		// text leaves the rate text unchanged.
		final Rate.Price price = mControlledCall.getAttribute("smart") != null ? rate.smartCall : rate.call;
		if (price != null && price.formatted != null) {
			mCallFragmentViewMvx.onRateReceived(price.formatted);
		}
	}

	@Override
	public void onSwitchClicked() {
		if (!updateControlledCall()) {
			return;
		}

		if (mCallFragmentViewMvx == null) {
			return;
		}
		final ArrayList<String> conferences =
				CallUtil.getAlternativeConferences(mControlledCall);
		// No alternative does nothing, one switches directly, and several open the picker and
		// recolor the status bar.
		if (conferences.isEmpty()) {
			return;
		} else if (conferences.size() == 1) {
			switchToConference(conferences.get(0));
		} else {
			showCallList(CallDialogManager.PickType.Switch);
			setStatusBarColor(CallDialogManager.PickType.Switch);
		}
	}

	private void setRateText(String rateText) {
		if (mCallFragmentViewMvx != null) {
			mCallFragmentViewMvx.onRateReceived(rateText);
		}
	}

	private void showCallListToPickCall(CallDialogManager.PickType transferType) {
		showCallList(transferType);
		setStatusBarColor(transferType);
	}

	@Override
	public void onViewClickListener() {
		// The picker opens only with at least two non-terminal calls.
		if (Instance.Calls.getNonTerminalCount() > 1) {
			showCallListToPickCall(CallDialogManager.PickType.AnotherCall);
		}
	}

	private void setStatusBarColor(CallDialogManager.PickType type) {
		// Only the conference, attended transfer and switch pickers recolor the status bar to the
		// call screen background; other pick types leave it.
		switch (type) {
			case Conference:
			case AttendedTransfer:
			case Switch: {
				CallActionListener callActionListener = getCallActionListener();
				if (callActionListener != null) {
					final int color = AndroidUtil.getColor(R.color.call_screen_bg);
					callActionListener.setStatusBarColor(color);
				}
				break;
			}
			default:
				break;
		}
	}

	private void attended(String transferCallId) {
		//If it is the same as current call - do nothing
		if (transferCallId.equals(Instance.Calls.Conferences.get(mControlledCall))) {
			return;
		}

		//We can only transfer conferences with one member
		if (Instance.Calls.Conferences.getSize(transferCallId) != 1) {
			return;
		}

		CallEvent source = Instance.Calls.Conferences.getCalls(transferCallId)[0];

		// If transfer call is already terminated no reason to transfer
		if (Instance.Calls.getState(source).isTerminal()) {
			return;
		}

		Instance.Calls.Conferences.attendedTransfer(mControlledCall, source);
	}

	private void periodicUpdate() {
		// The loop stops here when no call is controlled, the view is gone or no non-terminal call
		// remains; only onCreateView restarts it.
		if (!updateControlledCall() || mCallFragmentViewMvx == null
				|| CallUtil.getNonTerminalCalls().findAny().isEmpty()) {
			return;
		}

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// A call waiting for DTMF confirmation gets the dialog unless it is already shown or the
		// keypad is open; the check repeats each second, so closing the keypad brings it up on the
		// next tick.
		if (mControlledCall != null
				&& Instance.Calls.isCallWaitingForDtmfConfirmation(mControlledCall)) {
			if (!getDialogManager().isShownDialog(DtmfConfirmationDialog.class)
					&& !mCallFragmentViewMvx.isInKeypad()) {
				showDtmfConfirmationDialog(mControlledCall);
			}
		}
		updateZrtpGui(); // Refresh the security indicators
		mCallFragmentViewMvx.updateStats(Instance.Calls.getStatistics(mControlledCall));
		// Reposts itself every 1000 ms.
		AndroidUtil.handler.postDelayed(mPeriodicUpdateRunnable, 1000);
	}

	private void showDtmfConfirmationDialog(final CallEvent call) {
		final String digits = Instance.Calls.getDtmfToDial(call);
		// The dialog's answer goes to executeDtmfAndClear with its clear flag.
		getDialogManager().showDtmfConfirmationDialog(digits, this::executeDtmfAndClear);
	}

	/**
	 * The parsed status feeds the security handler first. ZRTP views are then hidden, and are
	 * shown again only for an established single call while any non-terminal call exists.
	 */
	private void updateZrtpGui() {
		final SecurityStatus status = mParser.parse(mControlledCall.transients.get("security"));
		if (status != null) {
			handleSecurity(status, CallUtil.isZrtpMitmInAccount(mControlledCall.getAccountId()));
		}
		hideZrtpViews();
		if (CallUtil.getNonTerminalCalls().findAny().isEmpty() || mConferenceSelected) {
			return;
		}

		if (Instance.Calls.getState(mControlledCall) == Call.State.Established) {
			showZrtpGui(mControlledCall, status);
		} else {
			hideSecurityLockViews();
		}
	}

	/**
	 * For a conference, the text is empty unless locally held, and the mixing label when any
	 * member's local or remote hold flag differs from the given states. For a single call, a label
	 * appears only when Established.
	 */
	private String getHoldStateText(Call.HoldStates holdStates, Call.State callState) {

		String stateText = "";

		if (CallUtil.isConference(mControlledCall)) {

			if (!holdStates.isLocallyHeld()) {
				return "";
			}

			boolean mixed = false;
			for (CallEvent eachCall : Instance.Calls.Conferences
					.getCalls(Instance.Calls.Conferences.get(mControlledCall))) {
				Call.HoldStates eachCallHoldStates = InstanceExt.Calls.getHoldStates(eachCall);
				if (eachCallHoldStates.local != holdStates.local
						|| eachCallHoldStates.remote != holdStates.remote) {
					mixed = true;
					break;
				}
			}

			return mixed ? getResources().getString(R.string.lbl_mixing)
					: getHoldStateLabel(holdStates);
		}

		if (callState == Call.State.Established) {
			stateText = getHoldStateLabel(holdStates);
		}

		return stateText;
	}

	private String getHoldStateLabel(Call.HoldStates states) {
		// Labels are passed as suppliers, so a string is loaded only if the formatter asks for it.
		return InstanceExt.Calls.formatHoldStates(
				states,
				() -> getResources().getString(R.string.on_hold),
				() -> getResources().getString(R.string.placed_on_hold),
				() -> getResources().getString(R.string.on_hold),
				null,
				""
		);
	}

	private void registerKeypadTouchListener(boolean enabled) {
		if (mCallFragmentViewMvx != null)
			mCallFragmentViewMvx.registerKeypadTouchListener(enabled);
	}

	private void onCallEventSelected(CallEvent call, boolean isConference) {
		// Switches the handler's controlled call and redraws at once.
		mGuiCallHandler.setControlledCall(call, isConference);
		updateAll();
	}

	@Override
	public void onSecureInfoClicked() {
		if (updateControlledCall()) {
			// The caller-id feature counts only when the parsed status reports ZRTP key exchange
			// on audio or video.
			boolean isZrtpCallerIdFeatureOn = CallUtil.isZrtpCallerIdFeatureOn(mControlledCall);
			if (isZrtpCallerIdFeatureOn) {
				SecurityStatus status = mParser.parse(mControlledCall.transients.get("security"));
				isZrtpCallerIdFeatureOn = status != null && (status.audio.keyExchange
						== SecurityStatus.KeyExchange.ZRTP || status.video.keyExchange
						== SecurityStatus.KeyExchange.ZRTP);
			}
			String zrtpCallerId = isZrtpCallerIdFeatureOn ? Instance.Security.ZRTP.getCallerId(mControlledCall) : null;
			mCallFragmentViewMvx.showSecureInfo(zrtpCallerId, isZrtpCallerIdFeatureOn, CallUtil.isZrtpMitmInAccount(mControlledCall));
		}
	}

	private void toggleCallHold() {
		if (!updateControlledCall()) {
			return;
		}

		// Flips only the local hold; a remote hold does not affect the new value.
		final boolean localHold = !mGuiCallHandler.isHeldControlledCall().isLocallyHeld();
		mGuiCallHandler.setHeldControlledCall(localHold);
	}

	/**
	 * Extends the base listener with requests the hosting screen must handle: opening home with a
	 * preferred tab, coloring the status bar and going full screen.
	 */
	public interface CallActionListener extends BaseCallFragment.CallActionListener {
		void onHomeClicked(Tab preferredTab);

		void setStatusBarColor(int color);

		void onFullScreenClicked();
	}
}
