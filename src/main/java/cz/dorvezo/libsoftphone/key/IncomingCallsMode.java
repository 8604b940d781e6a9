package cz.dorvezo.libsoftphone.key;

import cz.dorvezo.libsoftphone.Instance;

/**
 * How an account takes incoming calls: "keepAwake" (the app stays registered), "push" (a push wakes
 * it) or "off". An account's own {@code incomingCallsMode} setting wins over the app's setting of
 * that name.
 */
public final class IncomingCallsMode {
	public static final String KEEP_AWAKE = "keepAwake";
	public static final String PUSH = "push";
	public static final String OFF = "off";

	private IncomingCallsMode() {
	}

	public static String getEffectiveIncomingCallsMode(String accountId) {
		// A missing account counts as having no own setting, the same as an empty one.
		final String own = Instance.Registration.getAccount(accountId) == null ? "" : Instance.Registration.getAccount(accountId).getString("incomingCallsMode");
		if (!own.isEmpty())
			return own;
		final Object global = Instance.preferences.new Key<>("incomingCallsMode").get();
		// No app setting, or an empty one, means OFF.
		return global == null || global.toString().isEmpty() ? OFF : global.toString();
	}

	private static boolean anyEnabledAccountIn(String mode) {
		// Only enabled accounts count, and the scan stops at the first match.
		for (int index : Instance.Registration.getEnabledAccountIndexes())
			if (mode.equals(getEffectiveIncomingCallsMode(Instance.Registration.getAccountId(index))))
				return true;
		return false;
	}

	public static boolean isAnyAccountKeepAwake() {
		return anyEnabledAccountIn(KEEP_AWAKE);
	}

	public static boolean isAnyAccountPush() {
		return anyEnabledAccountIn(PUSH);
	}

	/**
	 * @return whether any enabled account takes incoming calls
	 */
	public static boolean isIncomingCallsEnabled() {
		// OFF and any unknown value both count as not taking calls.
		return isAnyAccountKeepAwake() || isAnyAccountPush();
	}
}
