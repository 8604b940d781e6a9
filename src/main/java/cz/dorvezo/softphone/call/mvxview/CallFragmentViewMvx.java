/*
 * Defines the contract for the call screen view. Listener lists the user actions the view reports
 * to its controller, and the outer methods are what the controller calls to update security, hold,
 * DTMF keypad, recording, audio-route, elapsed-time and fullscreen video state. Because it extends
 * ObservableViewMvx with its own Listener, registration takes a CallFragmentViewMvx.Listener, and
 * since it also extends BaseCallViewMvx it carries the base call view methods as well.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;

public interface CallFragmentViewMvx extends ObservableViewMvx<CallFragmentViewMvx.Listener>, BaseCallViewMvx {
	// ---------------------------------------------------------------------------------------------

	interface Listener extends BaseCallViewMvx.Listener {
		void onCloseClicked();

		void onCrmInfoClicked();

		void onCallInfoClicked();

		void onSecureInfoClicked();

		void onRecordClicked();

		void onSpeakerClicked();

		void onForwardClicked();

		void onHoldClicked();

		void onAddCallClicked();

		void onTransferClicked();

		void onCancelTransferClicked();

		void onAttendedTransferClicked();

		void onCompleteAttendedTransferClicked();

		void onJoinClicked();

		void onSplitClicked();

		void onRetryClicked();

		void onIgnoreClicked();

		void onDismissClicked();

		void onViewClickListener();

		void onVerifiedClicked();

		void onZrtpClicked();

		void onToggleEnrollmentClicked();

		void onActionClicked(Action action);

		void onCommandsButtonClicked();

		/**
		 * Event generated when the DTMF digits need to be cleared.
		 */
		void onClearDtmfDigits();

		/**
		 * Event generated when the DTMF digits need to be sent on call as audio and written down to DTMF keypad
		 */
		void executeDtmfAndClear(boolean toContinue);

		/**
		 * Clicks and touch-downs carry the pressed key character, while touch-up carries none, so
		 * the listener has to remember which key went down.
		 */
		void onKeypadKeyClicked(char keychar);

		void onKeypadKeyTouchDown(char keychar);

		void onKeypadKeyTouchUp();

		void onSwitchClicked();

		void onFullScreenClicked();
	}


	// ---------------------------------------------------------------------------------------------
	void hideSecurityLockViews();

	boolean isPartyVerified();

	/**
	 * Setter paired with isPartyVerified, so the view keeps the party's verified flag that callers
	 * can read back.
	 */
	void setPartyVerified(boolean isPartyVerified);

	void hideZrtpViews();

	void setUserImageDrawable(Drawable drawable);

	void updateCallInfo(CallInfo callInfo);

	/**
	 * Method to update all view components on the screen according to given call functions.
	 *
	 * @param callFunctions Functions of the call that should be used for updating the layout.
	 */
	void updateControls(CallFunctions callFunctions);

	void updateStats(Call.Statistics statistics);

	void handleSecurity(SecurityStatus status, boolean force);

	void onSasVerified(String sas, boolean force);

	void showSecureInfo(String text, boolean isEnabled, boolean isLockVisible);

	void changeHoldState(String holdButtonText);


	void showZrtpGui(CallEvent call, SecurityStatus securityStatus);

	void updateAudioEnergyBars(float micEnergy, float speakerEnergy);

	void hideAudioEnergyBars();

	void setCallControlsViewVisibility(
			int visible, boolean closing
	);

	void changeMuteState(boolean isMuted);

	void registerKeypadTouchListener(boolean isPortraitMode);

	/**
	 * Takes orientation and fullscreen video state together, so the height can be computed from
	 * both at once.
	 */
	void adjustViewHeight(boolean isPortraitMode, boolean fullscreenVideo);

	void startCallElapsedTime(long timeToShow);

	void onRateReceived(String rate);

	void setDtmfViewText(String str);

	void showDtmfButtons();

	boolean isInKeypad();

	void hideKeypad();

	void startRecordButtonAnimation();

	void stopRecordButtonAnimation();

	void setVideoActionDrawable(Drawable drawable);

	/**
	 * Unlike the other click methods it returns a boolean, so the caller can tell from the view
	 * whether the back press was handled.
	 */
	boolean onBackClicked();

	void stopCallElapsedTime();

	void animateCallActionsView(boolean isInFullscreenVideo);

	void setCallAudioRouteIcon(AudioRoute audioRoute);

	void updateFullScreenVideoButtonVisibility(boolean isInFullscreenVideo);
}
