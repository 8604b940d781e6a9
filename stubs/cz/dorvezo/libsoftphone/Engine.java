// Stands in for the native SIP engine (libsoftphone): its state, its reports to the app's
// listeners and its calls into the app's interface objects.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.net.NetworkStateObserver;
import cz.dorvezo.ali.net.OnNetworkParametersChanged;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * The engine's state. {@link Instance} is its face to the app; {@link RemoteSide} plays the other
 * end of its calls and messages.
 */
public final class Engine {
	/** the app-interface classes the engine looks for, the product's own first */
	private static final String[] APP_INTERFACE_CLASSES = {
			"cz.dorvezo.cloudsoftphone.content.NativeCloudphoneGuiAndroidSoftphoneAppInterface",
			"cz.dorvezo.softphone.content.NativeSoftphoneGuiAndroidSoftphoneAppInterface",
	};
	private static final String GUI_APP_INTERFACE_CLASS = "cz.dorvezo.appinterface.NativeGuiAppInterface";

	private static final EnginePrefs sPrefs = new EnginePrefs();
	private static final StringBuilder sLog = new StringBuilder();
	private static Context sContext;
	private static Listeners sListeners;
	private static Handler sHandler;
	private static EngineAccounts sAccounts = new EngineAccounts();
	private static EngineCalls sCalls = new EngineCalls();
	private static EngineEvents sEvents = new EngineEvents();
	private static EngineContacts sContacts = new EngineContacts();
	private static Object sAppInterface;
	private static Object sGuiAppInterface;
	private static Network sNetwork = Network.None;

	private Engine() {
	}

	/**
	 * Starts the engine with empty stores: it reports to {@code listeners} from now on.
	 */
	static synchronized void init(Context context, Listeners listeners) {
		sContext = context.getApplicationContext();
		sListeners = listeners;
		sHandler = new Handler(Looper.getMainLooper());
		sPrefs.clear();
		sAccounts = new EngineAccounts();
		sCalls = new EngineCalls();
		sEvents = new EngineEvents();
		sContacts = new EngineContacts();
		EngineSystem.clear();
		EngineAudio.reset();
		EngineVoice.create();
		VideoInstance.reset();
		sAppInterface = createAppInterface();
		sGuiAppInterface = newInstance(GUI_APP_INTERFACE_CLASS);
		watchNetwork();
		log("Engine started");
	}

	static synchronized boolean isInitialized() {
		return sContext != null;
	}

	static Context context() {
		return sContext;
	}

	static EnginePrefs prefs() {
		return sPrefs;
	}

	static EngineAccounts accounts() {
		return sAccounts;
	}

	static EngineCalls calls() {
		return sCalls;
	}

	public static EngineEvents events() {
		return sEvents;
	}

	public static EngineContacts contacts() {
		return sContacts;
	}

	/**
	 * @return the folder of message attachments, among the app's files that the app's file storage names
	 * (as it names its folders to the engine, FileStorageManagerNative)
	 */
	public static File attachmentDir() {
		return new File(((FileStorageManager) FileStorageManager.getInstance()).getAppFilesDirectory(), "attachments");
	}

	/**
	 * Reports to the app's listeners, if the app has handed the engine any.
	 */
	static void fire(Consumer<Listeners> report) {
		final Listeners listeners = sListeners;
		if (listeners != null)
			report.accept(listeners);
	}

	/**
	 * Runs {@code job} on the main thread later, as the engine does with what the network brings.
	 */
	static void post(Runnable job) {
		sHandler.post(job);
	}

	static synchronized void log(String line) {
		sLog.append(line).append('\n');
	}

	static synchronized String logText() {
		return sLog.toString();
	}

	static synchronized void clearLog() {
		sLog.setLength(0);
	}

	// ---- the network

	static Network network() {
		return sNetwork;
	}

	/**
	 * Follows the network as the native side does: ali.net.NetworkStateObserver tells it when the
	 * networks change (from libsoftphone's network service); it then looks at the default network.
	 */
	private static void watchNetwork() {
		final ConnectivityManager cm = sContext.getSystemService(ConnectivityManager.class);
		sNetwork = networkOf(cm, cm.getActiveNetwork());
		final OnNetworkParametersChanged observer = () -> post(() -> networkChanged(networkOf(cm, cm.getActiveNetwork())));
		try {
			final Method addObserver = NetworkStateObserver.class.getDeclaredMethod("addObserver", OnNetworkParametersChanged.class);
			addObserver.setAccessible(true);
			addObserver.invoke(null, observer);
		} catch (ReflectiveOperationException | RuntimeException e) {
			log("Can't observe the network: " + e);
		}
	}

	private static Network networkOf(ConnectivityManager cm, android.net.Network network) {
		final NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
		if (capabilities == null)
			return Network.None;
		if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
			return Network.Cellular;
		return Network.Wifi;
	}

	private static void networkChanged(Network network) {
		if (network == sNetwork)
			return;
		sNetwork = network;
		log("Network changed to " + network);
		fire(listeners -> listeners.onNetworkChangeDetected(network));
		if (network != Network.None)
			sAccounts.registerAll();
	}

	// ---- the app's interface objects, found by name as the native side finds them

	private static Object createAppInterface() {
		for (String name : APP_INTERFACE_CLASSES) {
			final Object appInterface = newInstance(name);
			if (appInterface != null)
				return appInterface;
		}
		return null;
	}

	private static Object newInstance(String className) {
		try {
			final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			log("No " + className + ": " + e);
			return null;
		}
	}

	/**
	 * Calls a method of the app interface (content.NativeGuiAndroidSoftphoneAppInterface).
	 */
	static Object callApp(String method, Object... args) {
		return call(sAppInterface, method, args);
	}

	/**
	 * Calls a method of the dialogs interface (appinterface.NativeGuiAppInterface).
	 */
	static Object callGuiApp(String method, Object... args) {
		return call(sGuiAppInterface, method, args);
	}

	/**
	 * @return the running SDK service of that interface (support.SDKServices), or null
	 */
	static Object sdkService(String interfaceName) {
		try {
			return Class.forName("cz.dorvezo.libsoftphone.support.SDKServices").getMethod("get", Class.class)
					.invoke(null, Class.forName(interfaceName));
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
	}

	static Object callObject(Object target, String name, Object... args) {
		return call(target, name, args);
	}

	private static Object call(Object target, String name, Object... args) {
		if (target == null)
			return null;
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length && accepts(method, args)) {
				try {
					return method.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					log("Calling " + name + " failed: " + e.getCause());
					return null;
				}
			}
		}
		log("The app interface has no " + name);
		return null;
	}

	private static boolean accepts(Method method, Object[] args) {
		final Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null)
				continue;
			final Class<?> type = types[i].isPrimitive() ? boxOf(types[i]) : types[i];
			if (!type.isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class<?> boxOf(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == long.class) return Long.class;
		return primitive;
	}
}
