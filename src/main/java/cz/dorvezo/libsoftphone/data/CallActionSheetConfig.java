package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.function.Consumer;

/**
 * A choice of dial actions for a call that the SDK asks the user to make.
 */
public class CallActionSheetConfig {
	public final CallEvent call;
	public final DialAction[] actions;
	private final Consumer<DialAction> mOnSelected;

	public CallActionSheetConfig(CallEvent call, DialAction[] actions, Consumer<DialAction> onSelected) {
		this.call = call;
		this.actions = actions;
		mOnSelected = onSelected;
	}

	/**
	 * Dials the call with the chosen action.
	 */
	public void select(DialAction action) {
		// Hands the choice to the callback given at construction. Nothing here checks that the
		// action is one of actions.
		mOnSelected.accept(action);
	}
}
