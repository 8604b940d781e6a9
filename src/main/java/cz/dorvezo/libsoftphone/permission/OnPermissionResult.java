package cz.dorvezo.libsoftphone.permission;

/**
 * Receives the outcome of a permission request.
 */
public interface OnPermissionResult {
	/**
	 * Gets the granted state of each permission asked about.
	 */
	void onPermission(AggregatePermissionResult result);
}
