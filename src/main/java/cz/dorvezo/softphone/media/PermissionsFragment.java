/*
 * Asks the system for the permissions behind the groups its host activity lists and reports one
 * granted flag back. onCreateView reads the groups through PermissionFragmentInterface, maps each
 * to Android permission strings via PERMISSIONS_REQUIRED and merges them into one set. It then
 * either reports success at once or launches the system request, whose answer arrives in
 * onPermissionsGrantResult. The host activity must implement PermissionFragmentInterface, since
 * requireActivity() is cast to it.
 */
package cz.dorvezo.softphone.media;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This component is responsible for asking for permissions.
 * It is given list of permissions which are ORed together.
 * They are then deduplicated and requested from the system.
 * User is asked about them.
 */
public class PermissionsFragment extends Fragment
{
	@IntDef(value = {STORAGE_READ, STORAGE, CAMERA})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Permission
	{
	}

	public static final int STORAGE_READ = 0;
	public static final int STORAGE = 1;
	public static final int CAMERA = 2;

	private final static Log LOG = new Log(PermissionsFragment.class);

	public interface PermissionFragmentInterface
	{
		List<Integer> requestPermissions();
		void onPermissionResult(boolean granted, List<Integer> permissionsGroup);
	}

	/**
	 * Below API 29 the camera group also needs storage access; from API 33 the storage groups have
	 * no entry, so they are filtered out and need nothing.
	 */
	private static final HashMap<Integer, String[]> PERMISSIONS_REQUIRED = new HashMap<Integer, String[]>()
	{{
		put(CAMERA, (android.os.Build.VERSION.SDK_INT < 29) ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO} : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			put(STORAGE_READ, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
			put(STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}};

	private ActivityResultLauncher<String[]> mPermissionRequestLauncher;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered in onCreate because a result launcher must exist before the fragment starts;
		// it is launched later from onCreateView.
		mPermissionRequestLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsGrantResult);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final List<Integer> permissionGroups = getFragmentInterface().requestPermissions();
		// The host lists no groups only when no flow was chosen, which is treated as a programming
		// error.
		if (permissionGroups.isEmpty())
			throw new IllegalArgumentException("Activity type was not set!");

		// Example: STORAGE_READ and CAMERA on API 28 give the four camera permissions, with
		// READ_EXTERNAL_STORAGE kept once by the set. On API 33 STORAGE_READ alone yields an empty
		// set, which hasPermissions treats as already granted.
		Set<String> permissions = permissionGroups.stream().map(PERMISSIONS_REQUIRED::get)
				.filter(Objects::nonNull)
				.flatMap(Arrays::stream)
				.collect(Collectors.toSet());

		if (!hasPermissions(permissions.toArray(new String[0])))
			mPermissionRequestLauncher.launch(permissions.toArray(new String[0]));
		else
			getFragmentInterface().onPermissionResult(true, permissionGroups);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private static boolean hasPermissions(final String[] permissions)
	{
		for (String permission : permissions)
			if (!AndroidUtil.checkPermission(permission))
				return false;

		return true;
	}

	private void onPermissionsGrantResult(final Map<String, Boolean> requestResults)
	{
		// An empty result map counts as a denial, the same as any single refused permission.
		boolean granted = !requestResults.isEmpty() && requestResults.values().stream().allMatch(value -> value);

		if (!granted)
			Toast.makeText(getContext(), R.string.missing_permission, Toast.LENGTH_LONG).show();

		// Reported on denial as well, after the toast, so the host can cancel its flow.
		getFragmentInterface().onPermissionResult(granted, getFragmentInterface().requestPermissions());
	}

	private PermissionFragmentInterface getFragmentInterface()
	{
		return (PermissionFragmentInterface) requireActivity();
	}
}
