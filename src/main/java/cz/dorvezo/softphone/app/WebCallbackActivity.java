/*
 * Waits up to 30 seconds for the phone to ring and answers the ringing call automatically, while a
 * dialog counts the seconds down. It needs the answer-calls permission, which hasPermission only
 * reports from Android O on; without it the activity finishes at once. An answered call, the
 * cancel button and the timer running out all lead to unRegisterListenerAndFinish. That method
 * dismisses the dialog, stops the timer and removes the listener.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ViewUtil;

public class WebCallbackActivity extends SoftphoneActivity {

	private static final Log LOG = new Log(WebCallbackActivity.class);
	private CountDownTimer mTimer;
	private PhoneStateListener mListener;
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!hasPermission()) {
			LOG.fail("Missing permission to answer call");
			finish();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerListener();
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.web_callback);
		// OK only closes the dialog and the activity; it neither cancels the timer nor removes the
		// listener directly.
		dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
			d.dismiss();
			finish();
		});
		dialog.setNegativeButton(R.string.web_callback_waiting_cancel, (d, which) -> {
			d.dismiss();
			unRegisterListenerAndFinish();
		});
		dialog.setMessage(AndroidUtil.getResources().getString(R.string.web_callback_waiting, "30"));

		// Ticks every second for 30 seconds and shows whole seconds left; for example, 29500 ms
		// remaining shows 29. mDialog is assigned after start, so the null check covers a tick
		// before it exists or after it is cleared.
		mTimer = new CountDownTimer(30000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (millisUntilFinished == 0) return;
				if (mDialog != null) {
					mDialog.setMessage(AndroidUtil.getResources().getString(R.string.web_callback_waiting, String.valueOf(millisUntilFinished / 1000)));
				}
			}

			@Override
			public void onFinish() {
				unRegisterListenerAndFinish();
			}
		};
		mTimer.start();

		mDialog = dialog.create();
		ViewUtil.setDialogShowListener(mDialog);
		mDialog.show();
	}

	public static boolean shouldStart() {
		return SoftphoneGuiContext.instance().webCallbackAutoAnswer.get() && hasPermission();
	}

	public static boolean hasPermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS);
	}

	private void unRegisterListenerAndFinish() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		unRegisterListener();
		// Skips finish when the activity is already finishing, as after the OK button.
		if (!isFinishing()) {
			finish();
		}
	}

	private void unRegisterListener() {
		// The listener is removed later on AndroidUtil.handler, and clearing mListener there makes
		// a repeated call do nothing.
		AndroidUtil.handler.post(() -> {
			if (mListener != null) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					telephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
				}
				mListener = null;
			}
		});
	}

	private void registerListener() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Only the ringing state acts: the call is accepted and the activity tears itself
				// down.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					TelecomUtil.acceptRingingCall();
					unRegisterListenerAndFinish();
				}
			}
		};
		if (telephonyManager != null) {
			telephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
}
