// Stands in for the native SIP engine (libsoftphone): the native halves of the app's JNI classes
// that need the engine's state.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.BusyLampField;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class NativeBridge {
	/** the SIP default of a registration's lifetime, in seconds */
	private static final int DEFAULT_EXPIRES = 3600;
	/** how often a NAT binding is refreshed when an account doesn't say, in seconds */
	private static final int DEFAULT_KEEP_ALIVE = 30;

	private static final Map<String, Set<String>> sBlfUris = new HashMap<>();
	private static final Map<String, BusyLampField.State> sBlfStates = new HashMap<>();
	private static boolean sResetRequested;
	private static Xml sProvisioning;

	private NativeBridge() {
	}

	public static void log(String line) {
		Engine.log(line);
	}

	// ---- provisioning and reset

	static void provisioned(Xml provisioning) {
		sProvisioning = provisioning;
	}

	/**
	 * Takes the provisioning again.
	 *
	 * @return whether there was a provisioning to take
	 */
	public static boolean reprovision() {
		if (sProvisioning == null)
			return false;
		Engine.accounts().provision(sProvisioning);
		return true;
	}

	/**
	 * @return the action buttons of the provisioning: the {@code actionButton} elements of its
	 * {@code actionButtons} element
	 */
	public static java.util.List<Xml> actionButtons() {
		final java.util.List<Xml> buttons = new java.util.ArrayList<>();
		if (sProvisioning != null)
			for (Xml child : sProvisioning.getChildren())
				if ("actionButtons".equals(child.getName()))
					for (Xml button : child.getChildren())
						if ("actionButton".equals(button.getName()))
							buttons.add(button);
		return buttons;
	}

	public static synchronized void requestReset() {
		sResetRequested = true;
	}

	/**
	 * Drops the accounts and what the engine stored, if a reset was requested.
	 */
	public static void resetIfRequested() {
		synchronized (NativeBridge.class) {
			if (!sResetRequested)
				return;
			sResetRequested = false;
		}
		for (int i = Instance.Registration.getAccountCount() - 1; i >= 0; i--)
			Instance.Registration.deleteAccount(Instance.Registration.getAccountId(i));
		Engine.log("Reset done");
	}

	// ---- registrations

	private static int minimumOfAccounts(String setting, int fallback) {
		int minimum = Integer.MAX_VALUE;
		for (int index : Instance.Registration.getEnabledAccountIndexes()) {
			final String value = Instance.Registration.getAccount(index).getString(setting);
			minimum = Math.min(minimum, value.isEmpty() ? fallback : Integer.parseInt(value.trim()));
		}
		return minimum == Integer.MAX_VALUE ? fallback : minimum;
	}

	/**
	 * @return the shortest registration lifetime of the enabled accounts ({@code expires} setting), in seconds
	 */
	public static int minimumExpires() {
		return minimumOfAccounts("expires", DEFAULT_EXPIRES);
	}

	/**
	 * @return the shortest keep-alive period of the enabled accounts ({@code keepAlivePeriod} setting), in seconds
	 */
	public static int lowestKeepAlivePeriod() {
		return minimumOfAccounts("keepAlivePeriod", DEFAULT_KEEP_ALIVE);
	}

	public static void reregister() {
		Engine.accounts().registerAll();
	}

	// ---- busy lamp fields: the addresses whose line state the engine watches, by source

	public static synchronized void addBlfUri(String source, String uri) {
		sBlfUris.computeIfAbsent(source, s -> new LinkedHashSet<>()).add(uri);
	}

	public static synchronized void removeBlfUri(String source, String uri) {
		final Set<String> uris = sBlfUris.get(source);
		if (uris != null)
			uris.remove(uri);
	}

	public static synchronized String[] getBlfUris(String source) {
		final Set<String> uris = sBlfUris.get(source);
		return uris == null ? new String[0] : uris.toArray(new String[0]);
	}

	/**
	 * @return the state of the line: Unknown when no lamp watches it, WaitingForFirstStatusUpdate
	 * until the remote side reports it
	 */
	static synchronized BusyLampField.State getBlfState(String uri) {
		if (sBlfUris.values().stream().noneMatch(uris -> uris.contains(uri)))
			return BusyLampField.State.Unknown;
		final BusyLampField.State state = sBlfStates.get(uri);
		return state == null ? BusyLampField.State.WaitingForFirstStatusUpdate : state;
	}

	/**
	 * The remote side reports the state of a line; a watched line's lamps learn it.
	 */
	static void setBlfState(String uri, BusyLampField.State state) {
		synchronized (NativeBridge.class) {
			sBlfStates.put(uri, state);
		}
		if (getBlfState(uri) == state)
			Engine.fire(listeners -> listeners.onBlfStateChanged(uri, state));
	}


	// ---- media

	private static long sVideoBytesSent;

	/**
	 * Takes an encoded video sample to send; the stand-in has no media stream, so it counts it.
	 */
	public static synchronized void videoSent(int bytes) {
		sVideoBytesSent += bytes;
	}

	public static void audioRouteChanged(cz.dorvezo.libsoftphone.data.AudioRoute route) {
		Engine.fire(listeners -> listeners.onAudioRouteChanged(route));
	}
}
