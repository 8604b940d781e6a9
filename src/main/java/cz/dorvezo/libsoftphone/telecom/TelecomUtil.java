package cz.dorvezo.libsoftphone.telecom;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The system's telecom and telephony services.
 */
public final class TelecomUtil {
	private static final Log LOG = new Log(TelecomUtil.class);
	/** id of the phone account whose calls the app shows itself */
	private static final String SELF_MANAGED_ACCOUNT_ID = "SelfManaged";
	/** id of the phone account whose calls the system's call screen shows */
	private static final String SYSTEM_MANAGED_ACCOUNT_ID = "SystemManaged";

	private TelecomUtil() {
	}

	public static SystemFeature.Telecom getTelecomService() {
		final Context context = AndroidUtil.getContext();
		// Asks for the manager only when the device declares telecom, so the feature reports
		// itself absent on devices without it.
		return new SystemFeature.Telecom(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELECOM)
				? context.getSystemService(TelecomManager.class) : null);
	}

	public static SystemFeature.Telephony getTelephonyService() {
		final Context context = AndroidUtil.getContext();
		return new SystemFeature.Telephony(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				? context.getSystemService(TelephonyManager.class) : null);
	}

	/**
	 * @return whether the device places cellular calls
	 */
	public static boolean deviceHasGSMCallsCapability() {
		// False both without telephony and with telephony but no phone radio (PHONE_TYPE_NONE).
		return getTelephonyService().optional()
				.map(telephony -> telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				.orElse(false);
	}

	/**
	 * @return the phone accounts of the SIM cards, when the app may list them
	 */
	@SuppressLint("MissingPermission")
	public static Optional<List<PhoneAccountHandle>> getActiveSimPhoneAccountHandles() {
		// Empty when there is no telecom or listing is refused. Mapping to null turns the
		// SecurityException into an empty Optional, which differs from an empty list.
		return getTelecomService().optional().map(telecom -> {
			try {
				// Copied into a new list that the caller may change.
				return new ArrayList<>(telecom.getCallCapablePhoneAccounts());
			} catch (SecurityException e) {
				LOG.warning("Can't list the SIM accounts: %s", e);
				return null;
			}
		});
	}

	public static boolean isEmergencyNumber(Uri uri) {
		// Only the part after the scheme is checked, for example the number of a "tel:" URI.
		return PhoneNumberUtils.isEmergencyNumber(uri.getSchemeSpecificPart());
	}

	/**
	 * Lets the system dialer call an emergency number.
	 *
	 * @return whether the dialer took it
	 */
	public static boolean handleEmergencyCall(Uri uri) {
		// ACTION_DIAL only shows the number in the dialer. The user places the call there.
		return startDialer(new Intent(Intent.ACTION_DIAL, uri));
	}

	/**
	 * Opens the system dialer with the number.
	 */
	public static void referToSystemDialerApp(Uri uri) {
		startDialer(new Intent(Intent.ACTION_DIAL, uri));
	}

	private static boolean startDialer(Intent intent) {
		try {
			// NEW_TASK lets the activity start from a context that isn't an activity.
			AndroidUtil.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (RuntimeException e) {
			LOG.error("No dialer for %s: %s", intent.getData(), e);
			return false;
		}
	}

	/**
	 * Places a cellular call through the phone account.
	 */
	@SuppressLint("MissingPermission")
	public static void callWithAccount(Context context, Uri uri, PhoneAccountHandle account) {
		final Bundle extras = new Bundle();
		// The extra picks the account the call goes through. Without it the system chooses or
		// asks.
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
		context.getSystemService(TelecomManager.class).placeCall(uri, extras);
	}

	/**
	 * @return whether the device lets apps hand their calls to the system (Telecom with connection services)
	 */
	public static boolean canSupportCallIntegration() {
		// Telecom alone is not enough. The device must also support connection services.
		return getTelecomService().isAvailable()
				&& AndroidUtil.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE);
	}

	private static PhoneAccountHandle accountHandle(Context context, String id) {
		// The component plus the id name the account. A lookup finds only an account registered
		// with the same pair.
		return new PhoneAccountHandle(new ComponentName(context, ConnectionService.class), id);
	}

	/**
	 * @return the app's phone account for calls it shows itself, when registered
	 */
	public static Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle(Context context) {
		final PhoneAccountHandle handle = accountHandle(context, SELF_MANAGED_ACCOUNT_ID);
		// A missing account (getPhoneAccount gives null) ends as empty. So does one without the
		// self-managed capability.
		return getTelecomService().optional()
				.map(telecom -> telecom.getPhoneAccount(handle))
				.filter(account -> account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
				.map(account -> handle);
	}

	/**
	 * @return the app's phone account for calls the system shows, when registered and enabled by the user
	 */
	public static Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle(Context context) {
		final PhoneAccountHandle handle = accountHandle(context, SYSTEM_MANAGED_ACCOUNT_ID);
		// Unlike the self-managed account, this one counts only once the user has enabled it.
		return getTelecomService().optional()
				.map(telecom -> telecom.getPhoneAccount(handle))
				.filter(PhoneAccount::isEnabled)
				.map(account -> handle);
	}

	/**
	 * @return the app's registered phone accounts
	 */
	public static List<PhoneAccountHandle> getAllOurPhoneAccounts(Context context) {
		final List<PhoneAccountHandle> handles = new ArrayList<>();
		getTelecomService().optional().ifPresent(telecom -> {
			// Checks both ids, so the list holds zero to two handles. It is empty without telecom.
			for (String id : new String[]{SELF_MANAGED_ACCOUNT_ID, SYSTEM_MANAGED_ACCOUNT_ID}) {
				final PhoneAccountHandle handle = accountHandle(context, id);
				if (telecom.getPhoneAccount(handle) != null)
					handles.add(handle);
			}
		});
		return handles;
	}

	/**
	 * Registers the app's phone account served by the connection service {@code component}.
	 *
	 * @param selfManaged whether the app shows the calls itself, else the system does
	 */
	public static void registerCallingAccount(ComponentName component, boolean selfManaged) {
		final Context context = AndroidUtil.getContext();
		// One fixed id per kind, so registering the same kind again replaces the earlier account.
		final PhoneAccountHandle handle = new PhoneAccountHandle(component, selfManaged ? SELF_MANAGED_ACCOUNT_ID : SYSTEM_MANAGED_ACCOUNT_ID);
		// Self-managed calls are shown by the app; a call provider's calls go to the system's call
		// screen. Both accept sip: and tel: addresses.
		final PhoneAccount account = PhoneAccount.builder(handle, AndroidUtil.getApplicationName())
				.setCapabilities(selfManaged ? PhoneAccount.CAPABILITY_SELF_MANAGED : PhoneAccount.CAPABILITY_CALL_PROVIDER)
				.addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
				.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
				.build();
		LOG.info("Registering %s phone account", selfManaged ? "self-managed" : "system-managed");
		// Throws IllegalStateException on a device without telecom.
		getTelecomService().require().registerPhoneAccount(account);
	}

	public static void unregisterAllCallingAccounts(Context context) {
		// The list is built before anything is unregistered, so removing accounts doesn't disturb
		// the loop.
		for (PhoneAccountHandle handle : getAllOurPhoneAccounts(context)) {
			LOG.info("Unregistering phone account %s", handle.getId());
			getTelecomService().require().unregisterPhoneAccount(handle);
		}
	}

	/**
	 * @return the system screen where the user enables calling accounts
	 */
	public static Intent getCallingAccountListScreenIntent() {
		// NEW_TASK lets the screen start from a non-activity context.
		return new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * @return whether a call of another app (e.g. a cellular call) goes on
	 */
	@SuppressLint("MissingPermission")
	public static boolean hasExternalCall() {
		// While the app's connection service holds any connection, the result is false without
		// asking telecom.
		final boolean ourCalls = ConnectionService.hasInstance() && !ConnectionService.getInstance().getAllConnections().isEmpty();
		// A refused permission counts as no call, as does a device without telecom.
		return !ourCalls && getTelecomService().optional().map(telecom -> {
			try {
				return telecom.isInCall();
			} catch (SecurityException e) {
				return false;
			}
		}).orElse(false);
	}

	/**
	 * Answers the call that rings on the device.
	 */
	@SuppressLint("MissingPermission")
	public static void acceptRingingCall() {
		getTelecomService().optional().ifPresent(telecom -> {
			try {
				// Answers whichever call rings, not only the app's. A refused permission is only
				// logged.
				telecom.acceptRingingCall();
			} catch (SecurityException e) {
				LOG.warning("Can't answer the ringing call: %s", e);
			}
		});
	}
}
