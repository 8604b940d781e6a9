package cz.dorvezo.libsoftphone.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outcome of asking for several permissions at once.
 */
public class AggregatePermissionResult {
	private final Map<String, Boolean> mResults;

	public AggregatePermissionResult(Map<String, Boolean> results) {
		mResults = results;
	}

	public boolean allGranted() {
		// Also true for an empty result, as nothing was denied.
		return !mResults.containsValue(false);
	}

	public List<String> getGrantedPermissions() {
		final List<String> granted = new ArrayList<>();
		mResults.forEach((permission, isGranted) -> {
			if (isGranted)
				granted.add(permission);
		});
		return granted;
	}

	/**
	 * @return the permissions not granted that the system won't ask the user for again
	 */
	public List<String> getDeniedPermanentlyPermissions() {
		final List<String> denied = new ArrayList<>();
		mResults.forEach((permission, isGranted) -> {
			// Asks the system again for each denied permission, so the answer reflects the current
			// state, not the state at request time.
			if (!isGranted && Permission.fromStrings(permission).checkCurrentStatus() == Permission.Status.DeniedPermanently)
				denied.add(permission);
		});
		return denied;
	}

	public boolean anyDeniedPermanently() {
		return !getDeniedPermanentlyPermissions().isEmpty();
	}
}
