package cz.dorvezo.libsoftphone.permission;

/**
 * Asks the user for a permission on the SDK's behalf.
 */
public interface PermissionRequestCallback {
	void invoke(String permission, PermissionCallback callback);
}
