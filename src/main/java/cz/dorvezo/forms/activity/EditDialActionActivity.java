/*
 * Lets the user create a dial action or edit a stored one by giving it a title and a set of
 * number-rewriting rules. onCreate builds the item (new when no index extra is given, else a clone
 * of the stored one) and a rule set from the item's XML, or from saved state after recreation.
 * Tapping the rewriting view sends the rules as XML to NumberRewritingActivity, and an OK result
 * with non-empty data replaces the rule set. The done menu item runs validateData, whose callback
 * may fire later from a dialog, and on success saveAndClose merges title and rules into the item
 * and stores it.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import com.google.android.material.textfield.TextInputEditText;

import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

/**
 * Activity that enables a user to either edit an existing dial action, or add
 * a new one.
 */
public class EditDialActionActivity extends Activity {
	/**
	 * Position of the stored dial action to edit; when the extra is absent, the default -1 selects
	 * adding a new action.
	 */
	public final static String EXTRA_DIAL_ACTION_INDEX = "DIAL_ACTION_INDEX";
	/**
	 * Working rule set, replaced whole when the rules editor returns, and kept across recreation
	 * under the same key the editor uses.
	 */
	private NRewriting mNumberRewriter = null;
	private TextInputEditText mTitleTextView;
	private TextView mNumberReWritingView;
	private ActivityResultLauncher<Intent> mDialActionRewritingLauncher;
	private DialActionItem mItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		setContentView(R.layout.dial_action_edit);
		mTitleTextView = findViewById(R.id.title);
		mNumberReWritingView = findViewById(R.id.number_rewriting);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The launcher is assigned further down in onCreate; the listener reads the field only on
		// click, by then it is set.
		mNumberReWritingView.setOnClickListener((view)-> mDialActionRewritingLauncher.launch(createIntent()));

		final int position = getIntent().getIntExtra(EXTRA_DIAL_ACTION_INDEX, -1);
		if(position == -1) { //add
			mItem = new DialActionItem(MergeableNodeAttributes.gui());
		} else { //edit
			// work on a clone of the stored item
			mItem = Instance.Storage.DialAction.getActionItem(position).clone();
			mTitleTextView.setText(mItem.getDisplayName());
		}
		//fill the rewriting data
		mNumberRewriter = savedInstanceState == null ? new NRewriting(mItem.getRewritingXml()) : new NRewriting(savedInstanceState.getString("INTENT_EXTRA_REWRITING_DATA"));

		// Registered in onCreate, as the Activity Result API needs registration before the
		// activity starts.
		mDialActionRewritingLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), (result) -> {
					if(result.getResultCode() == RESULT_OK) {
						// A cancelled result, missing intent or empty extra keeps the current
						// rules.
						if (result.getData() == null) {
							return;
						}
						final String data = result.getData().getStringExtra("INTENT_EXTRA_REWRITING_DATA");
						if (TextUtils.isEmpty(data)) {
							return;
						}
						mNumberRewriter = new NRewriting(data);
					}

				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up acts as back, so unsaved changes are dropped.
			onBackPressed();
			return true;
		} else if (item.getItemId() == R.id.action_done) {
			validateData(isValid -> {
				if(isValid) {
					saveAndClose();
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as XML text; onCreate rebuilds the rule set from this key.
		outState.putString("INTENT_EXTRA_REWRITING_DATA", mNumberRewriter.getRulesXML().toString());
	}

	/**
	 * Answers through a callback instead of a return value because one case waits for the user's
	 * choice in a dialog; an empty rule set or an empty title answers false at once after a toast.
	 */
	private void validateData(Consumer<Boolean> onValidate) {
		//check the rule count
		if(mNumberRewriter.getRuleCount() == 0) {
			ToastUtil.longToast(R.string.add_rewriting_rule);
			onValidate.accept(false);
			return;
		}
		//check the action title
		if(TextUtils.isEmpty(mTitleTextView.getText())) {
			ToastUtil.longToast(R.string.dial_action_custom_title_missing);
			onValidate.accept(false);
			return;
		}
		//check if a dial action exists, if not show dialog
		if (!mNumberRewriter.containsDialAction()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// ask whether to save anyway: Cancel rejects, Save accepts
			builder.setTitle(R.string.dial_action_custom_dial_action_missing_title)
					.setMessage(R.string.dial_action_custom_dial_action_missing_message)
					.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
						dialogInterface.dismiss();
						onValidate.accept(false);
					})
					.setPositiveButton(R.string.save, (dialogInterface, i) -> {
						dialogInterface.dismiss();
						onValidate.accept(true);
					})
					.create()
					.show();
		} else
			onValidate.accept(true);
	}

	private void saveAndClose() {
		// Repeats the first two checks of validateData, so this method refuses an empty rule set
		// or title even when called on its own.
		if(mNumberRewriter.getRuleCount() == 0) {
			ToastUtil.longToast(R.string.add_rewriting_rule);
			return;
		}
		//check the action title
		if(TextUtils.isEmpty(mTitleTextView.getText())) {
			ToastUtil.longToast(R.string.dial_action_custom_title_missing);
			return;
		}
		// replace the title and the rewriting xml
		mItem.mergeValue("displayName",mTitleTextView.getText().toString(), MergeableNodeAttributes.gui());
		mItem.mergeValue(mNumberRewriter.getRulesXML(),MergeableNodeAttributes.gui());
		// then save the node back into database
		if(!Instance.Storage.DialAction.saveActionItem(mItem)) {
			ToastUtil.longToast(R.string.dial_action_custom_save_error);
		} else
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.account_menu, menu);
		ViewUtil.API.applyFontToMenu(menu, false);
		return super.onCreateOptionsMenu(menu);
	}

	private Intent createIntent() {
		final Intent intent = new Intent(this, NumberRewritingActivity.class);
		intent.putExtra("INTENT_EXTRA_REWRITING_TYPE", 3);
		intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mNumberRewriter.getRulesXML().toString());
		intent.putExtra("LABEL", String.valueOf(R.string.rewriting_rules));
		return intent;
	}
}
