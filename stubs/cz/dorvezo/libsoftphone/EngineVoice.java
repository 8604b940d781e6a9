// Stands in for the native SIP engine (libsoftphone): its voice unit and call recorder, which drive
// libsoftphone's Android side through JNI: the audio managers (internal.voiceunit), the process
// elevation (internal.service.ElevationStateManager) and the file storage
// (filestorage.FileStorageManagerNative). Like JNI, it reaches them by name, whatever their access.
package cz.dorvezo.libsoftphone;

import android.os.ParcelFileDescriptor;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

final class EngineVoice {
	private static final String VOICE_UNIT = "cz.dorvezo.libsoftphone.internal.voiceunit.";
	/** a second of 8 kHz 16-bit mono silence: what the stand-in's recordings hold */
	private static final int RECORDING_DATA_BYTES = 16000;

	private static Object sRouteManager;
	private static Object sModeManager;
	private static Object sFocusManager;
	private static boolean sElevated;
	private static boolean sAudioActive;

	private EngineVoice() {
	}

	/**
	 * Creates the voice unit's managers, as the engine does when it starts.
	 */
	static void create() {
		sRouteManager = createManager("AudioRouteManager");
		sModeManager = createManager("AudioModeManager");
		sFocusManager = createManager("AudioFocusManager");
		sElevated = false;
		sAudioActive = false;
	}

	private static Object createManager(String name) {
		try {
			final Constructor<?> constructor = Class.forName(VOICE_UNIT + name).getDeclaredConstructor();
			constructor.setAccessible(true);
			final Object manager = constructor.newInstance();
			call(manager, "create");
			return manager;
		} catch (ReflectiveOperationException | LinkageError e) {
			Engine.log("No " + name + ": " + e);
			return null;
		}
	}

	/**
	 * Follows the calls: the process is elevated while there is a call; the voice unit takes the audio
	 * (focus, communication mode, route) while one is established.
	 */
	static void callsChanged(Collection<EngineCalls.Record> records) {
		boolean anyCall = false;
		boolean established = false;
		for (EngineCalls.Record record : records) {
			if (!record.state.isTerminal()) {
				anyCall = true;
				established |= record.state == Call.State.Established;
			}
		}
		elevate(anyCall);
		setAudioActive(established);
	}

	private static void elevate(boolean elevated) {
		if (sElevated == elevated)
			return;
		sElevated = elevated;
		try {
			final Object manager = Class.forName("cz.dorvezo.libsoftphone.internal.service.ElevationStateManager")
					.getMethod("getInstance").invoke(null);
			if (elevated)
				call(manager, "start", "call");
			else
				call(manager, "stop");
		} catch (ReflectiveOperationException | LinkageError e) {
			Engine.log("No process elevation: " + e);
		}
	}

	private static void setAudioActive(boolean active) {
		if (sAudioActive == active || sRouteManager == null)
			return;
		sAudioActive = active;
		if (active) {
			call(sFocusManager, "doRequestAudioFocus", mode("Call"));
			call(sModeManager, "start");
			call(sModeManager, "resume");
			call(sModeManager, "setMode", audioMode("InCommunication"));
			call(sRouteManager, "start");
			call(sRouteManager, "resume");
		} else {
			call(sRouteManager, "pause");
			call(sRouteManager, "stop");
			call(sModeManager, "setMode", audioMode("Normal"));
			call(sModeManager, "pause");
			call(sModeManager, "stop");
			call(sFocusManager, "abandonAudioFocus");
		}
	}

	static AudioRoute[] availableRoutes() {
		final Object routes = call(sRouteManager, "getAvailableRoutes");
		return routes == null ? new AudioRoute[0] : (AudioRoute[]) routes;
	}

	static AudioRoute currentRoute() {
		final Object route = call(sRouteManager, "getRoute");
		return route == null ? AudioRoute.Unselected : (AudioRoute) route;
	}

	/**
	 * The user's choice of route.
	 */
	static void setRoute(AudioRoute route) {
		call(sRouteManager, "setRoute", route, true);
	}

	// ---- call recording

	/**
	 * Records the call into a file of the recordings storage the settings name: the file's path goes
	 * to the call's "recording" attribute. The stand-in carries no media, so the recording is silence.
	 */
	static void record(CallEvent call) {
		final Object storage = newStorageNative();
		if (storage == null)
			return;
		final boolean external = Instance.preferences.recordingStorage.get().contains("external");
		final String directory = (String) call(storage, "getRecordingDirectory", external);
		final String name = String.format(Locale.ROOT, "rec_%d_%s.wav", call.getEventId(),
				new SimpleDateFormat("yyMMdd_HHmmss", Locale.ROOT).format(new Date()));
		final String path = directory + "/" + call(storage, "normalizeFileName", name);
		final int fd = (Integer) call(storage, "openFile", path, true);
		if (fd < 0) {
			Engine.log("Can't open the recording " + path);
			return;
		}
		try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(fd))) {
			out.write(silentWav());
		} catch (IOException e) {
			Engine.log("Can't write the recording " + path + ": " + e);
			return;
		}
		call.setAttribute("recording", path);
	}

	private static Object newStorageNative() {
		try {
			final Constructor<?> constructor = Class.forName("cz.dorvezo.libsoftphone.filestorage.FileStorageManagerNative")
					.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			Engine.log("No file storage: " + e);
			return null;
		}
	}

	private static byte[] silentWav() {
		final ByteBuffer wav = ByteBuffer.allocate(44 + RECORDING_DATA_BYTES).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + RECORDING_DATA_BYTES).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(RECORDING_DATA_BYTES);
		return wav.array();
	}

	// ---- reaching the Java side by name

	private static Object mode(String name) {
		return enumConstant("cz.dorvezo.libsoftphone.internal.BridgeController$Mode", name);
	}

	private static Object audioMode(String name) {
		return enumConstant(VOICE_UNIT + "AudioMode", name);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumConstant(String className, String name) {
		try {
			return Enum.valueOf((Class) Class.forName(className), name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object call(Object target, String name, Object... args) {
		if (target == null)
			return null;
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					try {
						method.setAccessible(true);
						return method.invoke(target, args);
					} catch (ReflectiveOperationException e) {
						Engine.log("Calling " + name + " failed: " + e.getCause());
						return null;
					}
				}
			}
		}
		Engine.log(target.getClass().getSimpleName() + " has no " + name);
		return null;
	}
}
