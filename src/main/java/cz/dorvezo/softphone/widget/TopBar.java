package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;

/**
 * The bar over a video call: a back button, the other party's name and number, and how long the
 * call has lasted, or, once it is declined, its state.
 */
public class TopBar extends LinearLayout {

	private final TextView mTitle;
	private final TextView mNumber;
	private final Chronometer mTime;
	private final TextView mState;

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this bar, so its views become the bar's children and
		// findViewById finds them here.
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.top_bar, this);
		mTitle = findViewById(R.id.top_bar_title);
		mNumber = findViewById(R.id.top_bar_number);
		mTime = findViewById(R.id.top_bar_time);
		mState = findViewById(R.id.top_bar_state);
	}

	public void setOnBackClickListener(Runnable listener) {
		// Each call replaces the back button's listener; the listener must not be null, or a click
		// fails.
		findViewById(R.id.top_bar_back).setOnClickListener(v -> listener.run());
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setNumber(@Nullable String number) {
		mNumber.setText(number);
		// A null or empty number hides its view entirely.
		mNumber.setVisibility(TextUtils.isEmpty(number) ? GONE : VISIBLE);
	}

	/**
	 * @param base the time the call was established, in {@link android.os.SystemClock#elapsedRealtime()} terms
	 */
	public void startCallElapsedTime(long base) {
		// With an elapsedRealtime base, the shown time counts from when the call was established,
		// not from this call.
		mTime.setBase(base);
		mTime.setVisibility(VISIBLE);
		mTime.start();
	}

	public void stopCallElapsedTime() {
		// Only stops the counting; the time stays visible with its last value.
		mTime.stop();
	}

	/**
	 * Shows the party, and for a declined call its number and the call's state instead of the time.
	 */
	public void updateControlViews(String name, @Nullable String number, @Nullable String state, boolean isDeclined) {
		setTitle(name);
		setNumber(number);
		mState.setText(state);
		mState.setVisibility(isDeclined && !TextUtils.isEmpty(state) ? VISIBLE : GONE);
		// A call that is not declined leaves the time's visibility as it was. Hiding the time does
		// not stop the chronometer.
		if (isDeclined)
			mTime.setVisibility(GONE);
	}
}
