/*
 * Implements a search bar built from an inflated layout, with a back arrow, a text field and a
 * button slot. The slot shows a clear button when there is text and a voice button when there is
 * none. Text edits are debounced by 300 ms before being passed to the current Listener. The back
 * arrow hides the keyboard and then notifies the BackPressListener. Both listeners are set from
 * outside and may be null.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;

public class SearchView extends FrameLayout {

	private EditText mEditText;
	private Listener mSearchViewListener;
	private BackPressListener mBackPressListener;
	private final ImageView mClearView;
	private final ImageView mVoiceInputView;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated without attaching it, so that WRAP_CONTENT params can be set
		// before it is added.
		View content = inflater.inflate(R.layout.contact_searchview, this, false);
		content.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(content);
		// Tapping anywhere on the bar focuses the field and asks for the keyboard.
		content.setOnClickListener((View.OnClickListener) view -> startInput());

		mClearView = findViewById(R.id.clear_btn);
		mVoiceInputView = findViewById(R.id.voice_search);
		mEditText = findViewById(R.id.search_input);
		ImageView backBtn = findViewById(R.id.back_icon);
		// The cast picks View.OnClickListener as the target type for the method reference.
		backBtn.setOnClickListener((View.OnClickListener) this::onBackPressed);

		mClearView.setOnClickListener(view -> mEditText.setText(""));
		mVoiceInputView.setOnClickListener(this::startVoiceSearch);
		mEditText.addTextChangedListener((TextChangedListener) s -> {
			// The icon updates on every edit, even when no listener is set.
			updateClearIcon(!s.isEmpty());

			if (mSearchViewListener == null) {
				return;
			}

			// Debounce query updates: only the last change within the delay is delivered
			long delayMillis = 300;
			// Pending posts are tagged with this view as the token, so each edit cancels the
			// previous one. For example, typing "a" at 0 ms and "ab" at 100 ms drops "a" and
			// delivers "ab" at 400 ms.
			AndroidUtil.handler.removeCallbacksAndMessages(this);
			AndroidUtil.handler.postAtTime(() -> {
				// The listener can be replaced or cleared during the delay, so the query goes to
				// whoever is set when the post fires.
				if (mSearchViewListener != null) {
					mSearchViewListener.updateQueryString(s);
				}
			}, this, SystemClock.uptimeMillis() + delayMillis);
		});

		CheatSheet.setup(this, AndroidUtil.getResources().getString(android.R.string.search_go));
		CheatSheet.setup(mClearView, mClearView.getContentDescription());
		CheatSheet.setup(mVoiceInputView, mVoiceInputView.getContentDescription());

		// Icons, text and hint all share one color.
		int textColor = AndroidUtil.getColor(R.color.contact_detail_number_color);
		DrawableUtil.setDrawableColor(mClearView.getDrawable(), textColor);
		DrawableUtil.setDrawableColor(mVoiceInputView.getDrawable(), textColor);
		DrawableUtil.setDrawableColor(backBtn.getDrawable(), textColor);

		mEditText.setTextColor(textColor);
		mEditText.setHintTextColor(textColor);
		mEditText.setSingleLine();
	}

	// Make sure the IME is shown only after the view is attached
	private final Runnable mShowImeRunnable = () -> {
		// Focus is requested before the keyboard is shown, so that the keyboard targets this
		// field. The keyboard call is skipped if the input service is unavailable.
		mEditText.requestFocusFromTouch();
		InputMethodManager imm = AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mEditText, 0);
		}
	};

	/**
	 * The clear and voice buttons share one spot, and only one of them is visible at a time.
	 */
	private void updateClearIcon(boolean showClearIcon) {
		if (showClearIcon) {
			mClearView.setVisibility(View.VISIBLE);
			mVoiceInputView.setVisibility(View.GONE);
		} else {
			mClearView.setVisibility(View.GONE);
			mVoiceInputView.setVisibility(View.VISIBLE);
		}
	}

	private void startVoiceSearch(View v) {
		if (mSearchViewListener != null) mSearchViewListener.startVoiceSearch();
	}

	private void onBackPressed(View v) {
		// The keyboard is hidden before the listener runs, so it closes even if the listener hides
		// this view.
		mEditText.clearFocus();
		InputMethodManager imm = AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		if (mBackPressListener != null) mBackPressListener.onBackPressed();
	}

	/**
	 * Clearing goes through the text watcher, so it restores the voice icon and schedules an empty
	 * query.
	 */
	public void clear() {
		mEditText.setText("");
	}

	public void setText(String text) {
		mEditText.setText(text);
	}

	public void startInput() {
		// mShowImeRunnable is posted to the field's message queue rather than run right away.
		mEditText.post(mShowImeRunnable);
	}

	public void setSearchViewListener(Listener listener) {
		mSearchViewListener = listener;
	}

	public void setBackPressListener(BackPressListener listener) {
		mBackPressListener = listener;
	}

	/**
	 * updateQueryString receives the debounced text, and startVoiceSearch runs when the voice
	 * button is tapped.
	 */
	public interface Listener {

		void updateQueryString(String text);

		void startVoiceSearch();
	}

	public interface BackPressListener {

		void onBackPressed();
	}
}
