package cz.dorvezo.libsoftphone.internal.service.network;

import static android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL;
import static android.net.NetworkCapabilities.NET_CAPABILITY_CBS;
import static android.net.NetworkCapabilities.NET_CAPABILITY_DUN;
import static android.net.NetworkCapabilities.NET_CAPABILITY_EIMS;
import static android.net.NetworkCapabilities.NET_CAPABILITY_ENTERPRISE;
import static android.net.NetworkCapabilities.NET_CAPABILITY_FOREGROUND;
import static android.net.NetworkCapabilities.NET_CAPABILITY_FOTA;
import static android.net.NetworkCapabilities.NET_CAPABILITY_HEAD_UNIT;
import static android.net.NetworkCapabilities.NET_CAPABILITY_IA;
import static android.net.NetworkCapabilities.NET_CAPABILITY_IMS;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_MCX;
import static android.net.NetworkCapabilities.NET_CAPABILITY_MMS;
import static android.net.NetworkCapabilities.NET_CAPABILITY_MMTEL;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
import static android.net.NetworkCapabilities.NET_CAPABILITY_PRIORITIZE_BANDWIDTH;
import static android.net.NetworkCapabilities.NET_CAPABILITY_PRIORITIZE_LATENCY;
import static android.net.NetworkCapabilities.NET_CAPABILITY_RCS;
import static android.net.NetworkCapabilities.NET_CAPABILITY_SUPL;
import static android.net.NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_WIFI_P2P;
import static android.net.NetworkCapabilities.NET_CAPABILITY_XCAP;

import android.net.NetworkCapabilities;
import android.os.Build.VERSION_CODES;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.APIUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.EnumSet;

/**
 * Network capabilities mapped to Android's {@link android.net.NetworkCapabilities}.
 */
public enum NetworkCapability
{
	/**
	 * Indicates this is a network that has the ability to reach the
	 * carrier's MMSC for sending and receiving MMS messages.
	 */
	MMS(NET_CAPABILITY_MMS),

	/**
	 * Indicates this is a network that has the ability to reach the carrier's
	 * SUPL server, used to retrieve GPS information.
	 */
	SUPL(NET_CAPABILITY_SUPL),

	/**
	 * Indicates this is a network that has the ability to reach the carrier's
	 * DUN or tethering gateway.
	 */
	DUN(NET_CAPABILITY_DUN),

	/**
	 * Indicates this is a network that has the ability to reach the carrier's
	 * FOTA portal, used for over the air updates.
	 */
	FOTA(NET_CAPABILITY_FOTA),

	/**
	 * Indicates this is a network that has the ability to reach the carrier's
	 * IMS servers, used for network registration and signaling.
	 */
	IMS(NET_CAPABILITY_IMS),

	/**
	 * Indicates this is a network that has the ability to reach the carrier's
	 * CBS servers, used for carrier specific services.
	 */
	CBS(NET_CAPABILITY_CBS),

	/**
	 * Indicates this is a network that has the ability to reach a Wi-Fi
	 * direct peer.
	 */
	WiFiP2P(NET_CAPABILITY_WIFI_P2P),

	/**
	 * Indicates this is a network that has the ability to reach a carrier's
	 * Initial Attach servers.
	 */
	IA(NET_CAPABILITY_IA),

	/**
	 * Indicates this is a network that has the ability to reach a carrier's
	 * RCS servers, used for Rich Communication Services.
	 */
	RCS(NET_CAPABILITY_RCS),

	/**
	 * Indicates this is a network that has the ability to reach a carrier's XCAP
	 * servers, used for configuration and control.
	 */
	XCAP(NET_CAPABILITY_XCAP),

	/**
	 * Indicates that this is a network that has the ability to reach a carrier's
	 * Emergency IMS servers or other services, used for network signaling during
	 * emergency calls.
	 */
	EIMS(NET_CAPABILITY_EIMS),

	/**
	 * Indicates that this network is unmetered.
	 */
	NotMetered(NET_CAPABILITY_NOT_METERED),

	/**
	 * Indicates that this network should be able to reach the internet.
	 */
	Internet(NET_CAPABILITY_INTERNET),

	/**
	 * Indicates that this network is available for general use.
	 *
	 * Set by default.
	 */
	NotRestricted(NET_CAPABILITY_NOT_RESTRICTED),

	/**
	 * Indicates that the user has indicated implicit trust of this network.
	 * <p>
	 * Set by default.
	 */
	Trusted(NET_CAPABILITY_TRUSTED),

	/**
	 * Indicates that this network doesn't have any VPN interfaces.
	 *
	 * Set by default.
	 */
	NotVPN(NET_CAPABILITY_NOT_VPN),

	/**
	 * Indicates that connectivity on this network was successfully validated. For example, for a
	 * network with NET_CAPABILITY_INTERNET, it means that Internet connectivity was successfully
	 * detected.
	 */
	Validated(APIUtil.ifAPIOrElse(VERSION_CODES.M, () -> NET_CAPABILITY_VALIDATED, NET_CAPABILITY_VALIDATED)),

	/**
	 * Indicates that this network was found to have a captive portal in place last time it was
	 * probed.
	 */
	CaptivePortal(APIUtil.ifAPIOrElse(VERSION_CODES.M, () -> NET_CAPABILITY_CAPTIVE_PORTAL, NET_CAPABILITY_CAPTIVE_PORTAL)),

	/**
	 * Indicates that this network is not roaming.
	 */
	NotRoaming(APIUtil.ifAPIOrElse(VERSION_CODES.P, () -> NET_CAPABILITY_NOT_ROAMING, NET_CAPABILITY_NOT_ROAMING)),

	/**
	 * Indicates that this network is available for use by apps, and not a network that is being
	 * kept up in the background to facilitate fast network switching.
	 */
	Foreground(APIUtil.ifAPIOrElse(VERSION_CODES.P, () -> NET_CAPABILITY_FOREGROUND, NET_CAPABILITY_FOREGROUND)),

	/**
	 * Indicates that this network is not congested.
	 * <p>
	 * When set, the network is not experiencing congestion.
	 */
	NotCongested(APIUtil.ifAPIOrElse(VERSION_CODES.P, () -> NET_CAPABILITY_NOT_CONGESTED, NET_CAPABILITY_NOT_CONGESTED)),

	/**
	 * Indicates that this network is not currently suspended.
	 */
	NotSuspended(APIUtil.ifAPIOrElse(VERSION_CODES.P, () -> NET_CAPABILITY_NOT_SUSPENDED, NET_CAPABILITY_NOT_SUSPENDED)),

	/**
	 * Indicates that this network was paid for by the OEM.
	 */
	OEMPaid(22),

	/**
	 * Indicates that this network has the ability to reach a carrier's Mission Critical
	 * servers, used for mission critical services such as Push To Talk (PTT).
	 */
	MCX(APIUtil.ifAPIOrElse(VERSION_CODES.Q, () -> NET_CAPABILITY_MCX, NET_CAPABILITY_MCX)),

	/**
	 * Indicates that this network was tested to only provide partial connectivity.
	 */
	PartialConnectivity(24),

	/**
	 * Indicates that this network is temporarily unmetered.
	 */
	TemporarilyNotMetered(APIUtil.ifAPIOrElse(VERSION_CODES.R, () -> NET_CAPABILITY_TEMPORARILY_NOT_METERED, NET_CAPABILITY_TEMPORARILY_NOT_METERED)),

	/**
	 * Indicates that this network is private to the OEM.
	 */
	OEMPrivate(26),

	/**
	 * Indicates that this network is intended for use by in-vehicle systems for communication
	 * within the vehicle.
	 */
	VehicleInternal(27),

	/**
	 * Indicates that this network is <strong>not</strong> managed by a Virtual Carrier Network.
	 */
	NotVCNManaged(28),

	/**
	 * Indicates that this network is for enterprise use.
	 */
	Enterprise(APIUtil.ifAPIOrElse(VERSION_CODES.S, () -> NET_CAPABILITY_ENTERPRISE, NET_CAPABILITY_ENTERPRISE)),

	/**
	 * Indicates that this network provides virtual SIM service.
	 */
	VSIM(30),

	/**
	 * Indicates that this network provides Bearer Independent Protocol service.
	 */
	BIP(31),

	/**
	 * Indicates that this network is connected to an automotive head unit.
	 */
	HeadUnit(APIUtil.ifAPIOrElse(VERSION_CODES.S, () -> NET_CAPABILITY_HEAD_UNIT, NET_CAPABILITY_HEAD_UNIT)),

	/**
	 * Indicates that this network has the ability to support MMTEL (Multimedia Telephony).
	 */
	MMTEL(APIUtil.ifAPIOrElse(VERSION_CODES.TIRAMISU, () -> NET_CAPABILITY_MMTEL, NET_CAPABILITY_MMTEL)),

	/**
	 * Indicates that this network should be able to prioritize latency.
	 */
	PrioritizeLatency(APIUtil.ifAPIOrElse(VERSION_CODES.TIRAMISU, () -> NET_CAPABILITY_PRIORITIZE_LATENCY, NET_CAPABILITY_PRIORITIZE_LATENCY)),

	/**
	 * Indicates that this network should be able to prioritize bandwidth.
	 */
	PrioritizeBandwidth(APIUtil.ifAPIOrElse(VERSION_CODES.TIRAMISU, () -> NET_CAPABILITY_PRIORITIZE_BANDWIDTH, NET_CAPABILITY_PRIORITIZE_BANDWIDTH))
	;

	/**
	 * Raw platform capability index passed to NetworkCapabilities.hasCapability.
	 */
	private final int mNetworkCapabilitiesConstant;

	/**
	 * Entries written as a bare number keep that value exactly as written. The annotation's value
	 * list repeats the same literals so that it accepts them.
	 */
	NetworkCapability(@NetworkCapabilityConstant int networkCapabilitiesConstant)
	{
		mNetworkCapabilitiesConstant = networkCapabilitiesConstant;
	}

	/**
	 * @return Constant from {@link NetworkCapabilities} matching this one.
	 */
	@NetworkCapabilityConstant
	public int toNetworkCapabilitiesConstant()
	{
		// Returns the value given at construction with no version check, so it may be unknown to
		// an older platform.
		return mNetworkCapabilitiesConstant;
	}

	/**
	 * @return Converted {@link NetworkCapabilities} constant.
	 */
	@Nullable
	public static NetworkCapability fromNetworkCapabilitiesConstant(@NetworkCapabilityConstant int networkCapabilityConstant)
	{
		// Linear scan in declaration order. If two entries ever share a value, the first one
		// declared wins.
		for (NetworkCapability n : values()) {
			if (n.mNetworkCapabilitiesConstant == networkCapabilityConstant) {
				return n;
			}
		}
		// Values that no entry maps give null, so callers must handle an unknown platform
		// capability.
		return null;
	}

	/**
	 * @return Set of all {@link NetworkCapability}s the {@link NetworkCapabilities} have.
	 */
	public static @NonNull EnumSet<NetworkCapability> fromNetworkCapabilities(@NonNull NetworkCapabilities networkCapabilities)
	{
		// An EnumSet iterates in declaration order, not in platform index order.
		final EnumSet<NetworkCapability> capabilities = EnumSet.noneOf(NetworkCapability.class);
		// Every entry is queried, including ones the running platform may not define.
		for (NetworkCapability capability : NetworkCapability.values()) {
			// A network that has INTERNET and VALIDATED gives {Internet, Validated}; a network
			// with none of the listed capabilities gives an empty set.
			if (networkCapabilities.hasCapability(capability.toNetworkCapabilitiesConstant())) {
				capabilities.add(capability);
			}
		}
		return capabilities;
	}

	/**
	 * Network capabilities.
	 */
	@IntDef(flag = true, value = { NET_CAPABILITY_MMS, NET_CAPABILITY_SUPL, NET_CAPABILITY_DUN, NET_CAPABILITY_FOTA, NET_CAPABILITY_IMS, NET_CAPABILITY_CBS, NET_CAPABILITY_WIFI_P2P, NET_CAPABILITY_IA, NET_CAPABILITY_RCS, NET_CAPABILITY_XCAP, NET_CAPABILITY_EIMS, NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_CAPTIVE_PORTAL, NET_CAPABILITY_NOT_ROAMING, NET_CAPABILITY_FOREGROUND, NET_CAPABILITY_NOT_CONGESTED, NET_CAPABILITY_NOT_SUSPENDED, 22, NET_CAPABILITY_MCX, 24, NET_CAPABILITY_TEMPORARILY_NOT_METERED, 26, 27, 28, NET_CAPABILITY_ENTERPRISE, 30, 31, NET_CAPABILITY_HEAD_UNIT, NET_CAPABILITY_MMTEL, NET_CAPABILITY_PRIORITIZE_LATENCY, NET_CAPABILITY_PRIORITIZE_BANDWIDTH })
	@Retention(RetentionPolicy.SOURCE)
	public @interface NetworkCapabilityConstant
	{
	}
}
