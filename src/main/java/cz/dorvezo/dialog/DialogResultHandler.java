package cz.dorvezo.dialog;

import android.content.DialogInterface;

import java.util.function.Consumer;

/**
 * What a dialog's buttons do.
 */
public final class DialogResultHandler {
	private final Consumer<DialogInterface> mOnPositive;
	private final boolean mAutoDismiss;

	private DialogResultHandler(Builder builder) {
		mOnPositive = builder.mOnPositive;
		mAutoDismiss = builder.mAutoDismiss;
	}

	/**
	 * Handles the press of the positive button: runs its action, then dismisses the dialog when
	 * so built.
	 */
	void onPositive(DialogInterface dialog) {
		// With no action set, the positive button only dismisses if autoDismiss() was chosen.
		// Otherwise it leaves the dialog open.
		if (mOnPositive != null)
			mOnPositive.accept(dialog);
		// Dismissing comes after the action, so the action still gets the dialog while it is
		// showing.
		if (mAutoDismiss)
			dialog.dismiss();
	}

	public static final class Builder {
		private Consumer<DialogInterface> mOnPositive;
		private boolean mAutoDismiss;

		public Builder onPositive(Consumer<DialogInterface> onPositive) {
			mOnPositive = onPositive;
			return this;
		}

		/**
		 * Dismisses the dialog once a button's action has run.
		 */
		public Builder autoDismiss() {
			mAutoDismiss = true;
			return this;
		}

		public DialogResultHandler build() {
			return new DialogResultHandler(this);
		}
	}
}
