package cz.dorvezo.libsoftphone.permission;

/**
 * Receives the status of permissions the SDK asked about.
 */
public interface PermissionCallback {
	void onResult(Permission.Status status);
}
