// Stands in for the native SIP engine (libsoftphone): the native halves of the app's JNI classes
// that need the engine's state or the build's configuration.
package cz.dorvezo.libsoftphone;

import android.content.res.Resources;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.SipLogPrefill;

import java.util.ArrayList;
import java.util.Collections;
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

	// ---- the app's state, as ManagedAndroidLifecycleService reports it

	private static String sAppState = "NotRunning";

	public static synchronized String appState() {
		return sAppState;
	}

	public static synchronized void appStateChanged(String state) {
		sAppState = state;
	}

	// ---- the build's first screen, accounts of templates, SIP log recipients, translations

	/**
	 * Fills the first screen's links and troubleshooting from the build's configuration (the app's
	 * initial_screen_* strings).
	 */
	public static void propagateInitialScreenStrings(InitialScreen initialScreen) {
		final Resources res = AndroidUtil.getResources();
		initialScreen.webRegistrationUrl = res.getString(R.string.initial_screen_web_registration_url);
		initialScreen.link1Title = res.getString(R.string.initial_screen_link1_title);
		initialScreen.link1Url = res.getString(R.string.initial_screen_link1_url);
		initialScreen.link2Title = res.getString(R.string.initial_screen_link2_title);
		initialScreen.link2Url = res.getString(R.string.initial_screen_link2_url);
		initialScreen.troubleshooting.mode = res.getString(R.string.initial_screen_troubleshooting_mode);
		initialScreen.troubleshooting.target = res.getString(R.string.initial_screen_troubleshooting_target);
		log("Initial screen strings: " + initialScreen);
	}

	/**
	 * @return a new account of the template's type; the stand-in knows no other defaults of templates
	 */
	public static AccountXml accountWithTemplateDefaults(String templateId) {
		return new AccountXml(Xml.toXml("account", Collections.singletonMap("type", templateId)));
	}

	/**
	 * @return null: the stand-in's provisioning names no recipient of SIP logs
	 */
	public static SipLogPrefill sipLogPrefill() {
		return null;
	}

	/**
	 * @return null: the stand-in ships no string tables of its own, the app's resources hold the strings
	 */
	public static String translation(String[] searchedLanguageTag, String name) {
		return null;
	}

	/**
	 * @return null: the stand-in ships no string tables of its own, the app's resources hold the strings
	 */
	public static String quantityTranslation(String[] searchedLanguageTag, String name, int quantity) {
		return null;
	}

	/**
	 * @return null: the stand-in ships no string tables of its own, the app's resources hold the strings
	 */
	public static ArrayList<String> translationLocales() {
		return null;
	}

	public static void localeChanged(String[] supportedLocales) {
		log("Locales changed to " + String.join(",", supportedLocales));
	}

	// ---- portraits that the engine downloaded for quick dial items and action buttons

	public static String getDownloadedPortrait(MergeableXml item) {
		return item.getString("downloadedPortrait");
	}

	public static String getDownloadedPortraitExt(MergeableXml item) {
		return item.getString("downloadedPortraitExt");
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

	/**
	 * @return whether the source's lamps are not the app's to change: only the quick dial's are, the
	 * others come with their sources
	 */
	public static boolean isBlfReadOnly(String source) {
		return !BlfHelpers.QuickDial.equals(source);
	}

	/**
	 * @return "1" when the source has lamps, else "0"
	 */
	public static String isBlfEnabled(String source) {
		return getBlfUris(source).length > 0 ? "1" : "0";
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
