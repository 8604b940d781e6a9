/*
 * Edits one stored quick dial entry, or a new one when the intent carries no id, and writes it
 * back through QuickDialStorage. onCreate fills the form from a QuickDialContract.Setup read from
 * the entry, or from a default setup for a new entry. It then overlays what a recreation saved:
 * the chosen account and the picked portrait. save reads the form into a new Setup, applies it to
 * the entry, merges the entry into storage and saves storage. delete clears the entry's setup
 * before removing it by id, and mAccountId holds the account choice that setAccount shows and
 * pickAccount's dialog sets.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.gui.softphone.databinding.EditQuickDialBinding;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.app.SelectAccountWithStatusAdapter;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Adds a quick dial entry, or edits or deletes one: its name, number, portrait and the account it
 * calls through and whose busy lamp field watches its line.
 */
public class QuickDialEditActivity extends SoftphoneActivity {

	/**
	 * Ids of the toolbar's own menu items, matched in its click listener.
	 */
	private static final int MENU_SAVE = 1;
	private static final int MENU_DELETE = 2;
	/**
	 * Bundle keys for the state that outlives a recreation: the chosen account and the picked
	 * portrait's uri.
	 */
	private static final String STATE_ACCOUNT_ID = "accountId";
	private static final String STATE_PICKED_IMAGE = "pickedImage";

	private EditQuickDialBinding mBinding;
	private QuickDialStorage mStorage;
	/** the entry edited; a new one until it is saved */
	private QuickDialItem mItem;
	/**
	 * True when the intent had no id; it picks the title and decides whether Delete is offered.
	 */
	private boolean mIsNew;
	/**
	 * Taken from the loaded setup and passed back unchanged on save.
	 */
	private boolean mImported;
	/**
	 * Null means no account: the scope switches are hidden and the saved setup gets no account.
	 */
	@Nullable
	private String mAccountId;
	/** the portrait picked in this screen */
	@Nullable
	private QuickDialContract.Image mPickedImage;

	/**
	 * Registered as a field initializer, so the launcher exists before the activity starts, as the
	 * activity result API requires.
	 */
	private final ActivityResultLauncher<String> mPickImage = registerForActivityResult(
			new ActivityResultContracts.GetContent(), uri -> {
				// A null uri means the picker was left without a choice, so the earlier pick
				// stays.
				if (uri == null)
					return;
				mPickedImage = QuickDialContract.Image.createFromImageUri(uri);
				// When no Image can be made from the uri, the earlier pick is cleared as well and
				// the photo on screen is left unchanged.
				if (mPickedImage != null)
					mBinding.qdPhoto.setImageURI(mPickedImage.getUri());
			});

	/**
	 * @param itemId the entry to edit; null to add one
	 */
	public static Intent createIntent(Context context, @Nullable String itemId) {
		// The extra is put even when null, so onCreate reads null back and treats the entry as
		// new.
		return new Intent(context, QuickDialEditActivity.class)
				.putExtra(QuickDialContract.INTENT_EXTRA_QUICKDIAL, itemId);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinding = EditQuickDialBinding.inflate(getLayoutInflater());
		setContentView(mBinding.getRoot());
		mStorage = QuickDialUtil.getStorage();

		final String itemId = getIntent().getStringExtra(QuickDialContract.INTENT_EXTRA_QUICKDIAL);
		mIsNew = itemId == null;
		mItem = mIsNew ? new QuickDialItem(MergeableNodeAttributes.gui()) : mStorage.getItem(itemId);
		// An id that storage no longer knows closes the screen before anything is shown.
		if (mItem == null) {
			finish();
			return;
		}

		final QuickDialContract.Setup setup = mIsNew
				? new QuickDialContract.Setup.Builder().setAccount(QuickDialContract.AssociatedAccount.getDefault()).build()
				: QuickDialContract.Setup.getFrom(mItem);
		mImported = setup.isImported;
		mBinding.qdTitle.setText(setup.displayName);
		mBinding.qdNumber.setText(setup.uri);
		// The stored portrait is shown only when the entry has a file id.
		if (!TextUtils.isEmpty(mItem.getFileId()) && setup.image != null)
			mBinding.qdPhoto.setImageURI(setup.image.getUri());
		// A portrait picked before a recreation replaces the stored one on screen and is kept for
		// save.
		final Uri pickedImage = savedInstanceState == null ? null : savedInstanceState.getParcelable(STATE_PICKED_IMAGE);
		if (pickedImage != null) {
			mPickedImage = new QuickDialContract.Image(pickedImage);
			mBinding.qdPhoto.setImageURI(pickedImage);
		}
		mBinding.qdPhoto.setOnClickListener(v -> mPickImage.launch("image/*"));

		// After a recreation the saved account id is used even when it is null, so a choice of no
		// account survives as well; otherwise the setup's account is used.
		setAccount(savedInstanceState != null ? savedInstanceState.getString(STATE_ACCOUNT_ID)
				: setup.associatedAccount == null ? null : setup.associatedAccount.account.getId());
		// Without an account the switches keep their layout defaults.
		if (setup.associatedAccount != null) {
			mBinding.callsScopeSwitch.setChecked(setup.associatedAccount.hasScope(QuickDialContract.AssociatedAccount.Scope.Calls));
			mBinding.blfScopeSwitch.setChecked(setup.associatedAccount.hasScope(QuickDialContract.AssociatedAccount.Scope.Blf));
		}
		mBinding.associatedAccountSelect.setOnClickListener(v -> pickAccount());

		mBinding.qdActionToolbar.setTitle(mIsNew ? R.string.quick_dial_add : R.string.quick_dial_edit);
		mBinding.qdActionToolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
		mBinding.qdActionToolbar.setNavigationContentDescription(R.string.close);
		mBinding.qdActionToolbar.setNavigationOnClickListener(v -> finish());
		final Menu menu = mBinding.qdActionToolbar.getMenu();
		// Save is always shown; Delete is added only for a stored entry.
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (!mIsNew)
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mBinding.qdActionToolbar.setOnMenuItemClickListener(item -> {
			if (item.getItemId() == MENU_SAVE)
				save();
			else if (item.getItemId() == MENU_DELETE)
				delete();
			// Every item click counts as handled.
			return true;
		});
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_ACCOUNT_ID, mAccountId);
		// Only the uri is saved; onCreate rebuilds the Image from it with the constructor.
		outState.putParcelable(STATE_PICKED_IMAGE, mPickedImage == null ? null : mPickedImage.getUri());
	}

	private void setAccount(@Nullable String accountId) {
		mAccountId = accountId;
		// Shows the account's name, or the raw id when no name is found for it.
		mBinding.associatedAccountSelect.setText(accountId == null
				? getString(R.string.quick_dial_no_account)
				: AccountUtil.getAccountName(accountId).orElse(accountId));
		mBinding.associatedAccountScopesLayout.setVisibility(accountId == null ? View.GONE : View.VISIBLE);
	}

	private void pickAccount() {
		// Only enabled accounts are offered; the tapped position indexes the same array the
		// adapter was given.
		final String[] accountIds = Arrays.stream(Instance.Registration.getEnabledAccountIndexes())
				.mapToObj(Instance.Registration::getAccountId)
				.toArray(String[]::new);
		new AlertDialog.Builder(this)
				.setTitle(R.string.quick_dial_associated_account)
				.setAdapter(new SelectAccountWithStatusAdapter(getLayoutInflater(), accountIds), (dialog, which) -> setAccount(accountIds[which]))
				.setNegativeButton(R.string.quick_dial_no_account, (dialog, which) -> setAccount(null))
				.show();
	}

	private void save() {
		// Trimmed, so a number made only of spaces counts as missing and shows the error instead
		// of saving.
		final String number = String.valueOf(mBinding.qdNumber.getText()).trim();
		if (number.isEmpty()) {
			mBinding.numberLayout.setError(getString(R.string.quick_dial_number_missing));
			return;
		}
		final String name = String.valueOf(mBinding.qdTitle.getText()).trim();
		// An empty name falls back to the number, so number 200 with no name saves 200 as both.
		final QuickDialContract.Setup.Builder setup = new QuickDialContract.Setup.Builder()
				.setUri(number)
				.setDisplayName(name.isEmpty() ? number : name)
				.setImported(mImported)
				.setImage(getImage());
		// Without an account no scopes are saved, whatever the switches show.
		if (mAccountId != null) {
			final Set<QuickDialContract.AssociatedAccount.Scope> scopes = EnumSet.noneOf(QuickDialContract.AssociatedAccount.Scope.class);
			if (mBinding.callsScopeSwitch.isChecked())
				scopes.add(QuickDialContract.AssociatedAccount.Scope.Calls);
			if (mBinding.blfScopeSwitch.isChecked())
				scopes.add(QuickDialContract.AssociatedAccount.Scope.Blf);
			// If the chosen account can no longer be found, the setup is saved with no account.
			AccountExt.findAccount(mAccountId).ifPresent(account ->
					setup.setAccount(new QuickDialContract.AssociatedAccount(account, scopes)));
		}
		// getImage has already run inside the builder chain, so a copy of the stored portrait
		// exists before applyTo runs; storage is then merged and saved before the screen closes.
		setup.build().applyTo(mItem);
		mStorage.mergeItem(mItem);
		mStorage.save();
		finish();
	}

	/**
	 * @return the portrait to keep: the one picked, else a copy of the entry's own (applying a setup
	 * deletes the entry's portrait)
	 */
	@Nullable
	private QuickDialContract.Image getImage() {
		// A new pick wins; with no pick and no stored file there is no portrait, so the result is
		// null.
		if (mPickedImage != null || TextUtils.isEmpty(mItem.getFileId()))
			return mPickedImage;
		final QuickDialContract.Image current = QuickDialContract.Setup.getFrom(mItem).image;
		return current == null ? null : QuickDialContract.Image.createFromImageUri(current.getUri());
	}

	private void delete() {
		// The entry's setup is cleared before storage forgets the entry, and storage is saved once
		// for the change.
		QuickDialContract.Setup.clearFor(mItem);
		mStorage.deleteItem(mItem.getId());
		mStorage.save();
		finish();
	}
}
