/*
 * Dial pad screen. Key buttons, found recursively in the keys layout, type their tag into the
 * number field at the cursor, and a long press on 0 types a plus. The backspace key deletes one
 * character, or the whole number when held. Call sends the trimmed number through
 * Utils.performCallAction with the single-tap dial actions, and clears the field only when that
 * returns true. The account is the one picked from a popup of enabled accounts, falling back to
 * the default account once the pick is no longer enabled. Registration changes refresh the account
 * label and any open picker, and a number set before the view exists is kept until onCreateView
 * shows it.
 */
package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.gui.softphone.databinding.KeysBinding;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.app.SelectAccountWithStatusAdapter;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.KeypadButton;
import cz.dorvezo.util.AccountUtil;

import java.util.Arrays;

/**
 * The keypad tab: a number typed on the dial pad is called through the chosen account (the default
 * one until the user picks another).
 */
public class KeypadFragment extends HomeFragment implements Listeners.OnRegistrationStateChanged {

	/**
	 * Null until onCreateView runs; setNumber relies on that to tell whether the view exists.
	 */
	private EditText mNumber;
	private TextView mAccount;
	/**
	 * The account picked by the user; null means the default account.
	 */
	@Nullable
	private String mAccountId;
	/** a number to show once the view exists */
	@Nullable
	private String mPendingNumber;
	/**
	 * Set only while the picker popup is open, so registration changes can refresh its rows.
	 */
	@Nullable
	private SelectAccountWithStatusAdapter mAccountPickerAdapter;

	/**
	 * Gives accessibility services spoken labels for star and pound, announces the long-press plus
	 * action on 0, and lets digits read as themselves. Clicks and long clicks made through it go
	 * to the same handlers as touches.
	 */
	private final DialPadKeyAccessibilityDelegate mKeyAccessibility = new DialPadKeyAccessibilityDelegate() {
		@NonNull
		@Override
		public DialPadKeyData getKeyData(@NonNull View view) {
			// Every key view must carry a non-null String tag, since a switch on a null String
			// throws.
			final String key = (String) view.getTag();
			switch (key) {
				case "*":
					return new DialPadKeyData(getString(R.string.keypad_star), getString(R.string.keypad_star), null);
				case "#":
					return new DialPadKeyData(getString(R.string.keypad_pound), getString(R.string.keypad_pound), null);
				case "0":
					return new DialPadKeyData(key, key, new LongClickData(getString(R.string.keypad_plus), getString(R.string.keypad_insert_plus)));
				default:
					return new DialPadKeyData(key, key, null);
			}
		}

		@Override
		public void onClick(View view) {
			type((String) view.getTag());
		}

		@Override
		public boolean onLongClick(View view) {
			return onKeyLongClick(view);
		}
	};

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.keypad_fragment, container, false);
		mNumber = view.findViewById(R.id.keypad_number);
		// Focus and cursor still work, but the system keyboard is not shown, so input comes from
		// the dial pad.
		mNumber.setShowSoftInputOnFocus(false);
		mAccount = view.findViewById(R.id.keypad_account);
		mAccount.setOnClickListener(v -> showAccountPicker());

		// Every KeypadButton in the keys layout is wired up, however deeply it is nested.
		setupKeys(KeysBinding.bind(view.findViewById(R.id.keypad_keys)).keys);

		view.findViewById(R.id.keypad_call).setOnClickListener(v -> call());
		final View backspace = view.findViewById(R.id.keypad_backspace);
		backspace.setOnClickListener(v -> deleteBeforeCursor());
		// A long press on backspace clears the whole number at once.
		backspace.setOnLongClickListener(v -> {
			mNumber.setText("");
			return true;
		});
		updateAccount();
		// A number passed to setNumber before the view existed is shown now and then forgotten.
		if (mPendingNumber != null) {
			setNumber(mPendingNumber);
			mPendingNumber = null;
		}
		return view;
	}

	private void setupKeys(ViewGroup group) {
		// Walks the tree depth-first. Non-button groups are searched, and other views are left
		// alone.
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof KeypadButton) {
				child.setOnClickListener(v -> type((String) v.getTag()));
				child.setOnLongClickListener(this::onKeyLongClick);
				DialPadKeyAccessibilityDelegate.Companion.delegate(child, mKeyAccessibility);
			} else if (child instanceof ViewGroup) {
				setupKeys((ViewGroup) child);
			}
		}
	}

	private boolean onKeyLongClick(View key) {
		// For any key other than 0, the long press is reported as not handled.
		if (!"0".equals(key.getTag()))
			return false;
		type("+");
		return true;
	}

	@Override
	public int getSoftInputMode() {
		// The soft keyboard always stays hidden and the window is not resized.
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
	}

	/**
	 * Shows the number to call, e.g. one opened from a link.
	 */
	public void setNumber(String number) {
		if (mNumber == null) {
			mPendingNumber = number;
			return;
		}
		mNumber.setText(number);
		// The cursor goes after the last character, so typing continues at the end.
		mNumber.setSelection(number.length());
	}

	private void type(String key) {
		final Editable text = mNumber.getText();
		int start = mNumber.getSelectionStart();
		int end = mNumber.getSelectionEnd();
		// Negative selection indexes mean there is no cursor, so the key is appended. min and max
		// cover a selection made backwards. A selection is replaced by the key: with "123" and "2"
		// selected, key "9" gives "193".
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		text.replace(Math.min(start, end), Math.max(start, end), key);
	}

	private void deleteBeforeCursor() {
		final Editable text = mNumber.getText();
		int start = mNumber.getSelectionStart();
		int end = mNumber.getSelectionEnd();
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		// A selection is deleted as a whole. Otherwise the character before the cursor is removed,
		// and nothing happens at position 0.
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}

	private void call() {
		// Surrounding spaces are not dialled. The field is cleared only when the call action
		// reports success, so a failed attempt keeps the number for another try.
		final String number = mNumber.getText().toString().trim();
		if (Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", getAccountId())) {
			mNumber.setText("");
		}
	}

	/**
	 * @return the account calls go through: the one picked while it is enabled, else the default one
	 */
	@Nullable
	private String getAccountId() {
		// The pick is checked against the currently enabled accounts on every call. A pick that
		// has since been disabled is reset to null, so the default account is used and shown from
		// then on.
		if (mAccountId != null && Arrays.stream(getEnabledAccountIds()).anyMatch(mAccountId::equals))
			return mAccountId;
		mAccountId = null;
		return Instance.Registration.getDefaultAccountId();
	}

	private static String[] getEnabledAccountIds() {
		// Each enabled index is mapped to its account id in index order; the picker rows follow
		// this order.
		return Arrays.stream(Instance.Registration.getEnabledAccountIndexes())
				.mapToObj(Instance.Registration::getAccountId)
				.toArray(String[]::new);
	}

	private void updateAccount() {
		final String accountId = getAccountId();
		// With neither a valid pick nor a default account, the label says there is no account.
		if (accountId == null) {
			mAccount.setText(R.string.registration_state_no_account);
			return;
		}
		final RegistrationState state = Instance.Registration.getRegistrationState(accountId);
		// The label shows the account's name (its id when it has no name) together with its
		// registration state.
		mAccount.setText(getString(R.string.keypad_account, AccountUtil.getAccountName(accountId).orElse(accountId),
				Utils.getRegistrationStateLabel(Instance.Registration.getAccount(accountId), state)));
	}

	private void showAccountPicker() {
		final String[] accountIds = getEnabledAccountIds();
		// With fewer than two enabled accounts there is nothing to choose, so a tap on the account
		// label does nothing.
		if (accountIds.length < 2)
			return;
		final ListPopupWindow picker = new ListPopupWindow(requireContext());
		picker.setAnchorView(mAccount);
		final SelectAccountWithStatusAdapter adapter = new SelectAccountWithStatusAdapter(getLayoutInflater(), accountIds);
		picker.setAdapter(adapter);
		picker.setOnItemClickListener((parent, view, position, id) -> {
			// position indexes the same array the adapter was built from.
			mAccountId = accountIds[position];
			updateAccount();
			picker.dismiss();
		});
		// Cleared on dismiss, so later registration changes no longer refresh a closed popup.
		picker.setOnDismissListener(() -> mAccountPickerAdapter = null);
		mAccountPickerAdapter = adapter;
		picker.show();
	}

	@Override
	public void onRegistrationStateChanged(String accountId, RegistrationState state) {
		// Registration changes can arrive before the view exists, when there is no label to
		// update.
		if (mAccount == null)
			return;
		updateAccount();
		if (mAccountPickerAdapter != null)
			mAccountPickerAdapter.notifyDataSetChanged();
	}
}
