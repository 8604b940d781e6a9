package cz.dorvezo.softphone.call.mvxview;

/**
 * The part the audio and the video call screens share: the buttons of a call's ends and media.
 */
public interface BaseCallViewMvx {

	/**
	 * origin is a label of where the hangup or reject came from, such as "full screen controls".
	 */
	interface Listener {
		void onHangupClicked(String origin);

		void onRejectClicked(String origin);

		void onAnswerClicked();

		void onAnswerVideoClicked();

		void onMuteClicked();

		void onCameraClicked();
	}

	/**
	 * Makes room for a snack bar at the bottom of the screen.
	 */
	void prepareLayoutForSnackBar();
}
