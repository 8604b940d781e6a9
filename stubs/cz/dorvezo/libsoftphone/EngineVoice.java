// Stands in for the native SIP engine (libsoftphone): its voice unit and call recorder, which drive
// libsoftphone's Android side: the audio managers (internal.voiceunit), the process elevation
// (internal.service.ElevationStateManager) and the video drivers (video.*VideoDriver), which like JNI
// it reaches by name whatever their access, and the recordings storage (filestorage.FileStorageManager).
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import android.view.View;

import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.video.IncomingVideoDriver;
import cz.dorvezo.libsoftphone.video.OutgoingVideoDriver;
import cz.dorvezo.libsoftphone.video.VideoCallConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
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
	private static Object sOutgoingVideo;
	private static Object sIncomingVideo;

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
		sOutgoingVideo = null;
		sIncomingVideo = null;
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
		boolean sendVideo = false;
		boolean receiveVideo = false;
		for (EngineCalls.Record record : records) {
			if (!record.state.isTerminal()) {
				anyCall = true;
				if (record.state == Call.State.Established) {
					established = true;
					sendVideo |= record.media.outgoingVideoEnabled;
					receiveVideo |= record.remoteVideo;
				}
			}
		}
		elevate(anyCall);
		setAudioActive(established);
		sOutgoingVideo = setVideo(sOutgoingVideo, sendVideo, "OutgoingVideoDriver", VideoInstance.outgoingPreviews());
		sIncomingVideo = setVideo(sIncomingVideo, receiveVideo, "IncomingVideoDriver", VideoInstance.incomingPreviews());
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

	// ---- video: the drivers of libsoftphone.video take the camera, encode and decode, and render into
	// the app's preview views

	/**
	 * Starts or stops a video driver; a started one gets the preview views there are.
	 *
	 * @return the running driver, or null
	 */
	private static Object setVideo(Object driver, boolean on, String name, List<View> previews) {
		if (on == (driver != null))
			return driver;
		if (!on) {
			call(driver, driver.getClass().getSimpleName().startsWith("Outgoing") ? "stop" : "stopPlayback");
			call(driver, "deInit");
			return null;
		}
		final Object started = newInstance("cz.dorvezo.libsoftphone.video." + name);
		try {
			if (name.startsWith("Outgoing")) {
				final VideoCallConfig config = new VideoCallConfig();
				final CameraInfo camera = VideoInstance.getCurrentCamera();
				config.cameraId = camera == null ? "__black_camera__" : camera.id; // no camera: black frames
				((OutgoingVideoDriver) started).start(config);
			} else {
				call(started, "startPlayback", IncomingVideoDriver.H264_MIME);
			}
			for (View preview : previews)
				call(started, "addPreview", preview);
		} catch (LinkageError | IllegalStateException e) {
			// WebRTC's and the codecs' native code, and the surface a codec encodes from, exist on devices only:
			// the driver stops (its frames would fail alike)
			Engine.log("No video on this platform: " + e);
			call(started, name.startsWith("Outgoing") ? "stop" : "stopPlayback");
		}
		return started;
	}

	/**
	 * A preview view the app added while the video runs.
	 */
	static void previewAdded(View preview, boolean outgoing) {
		final Object driver = outgoing ? sOutgoingVideo : sIncomingVideo;
		if (driver != null)
			call(driver, "addPreview", preview);
	}

	static void previewRemoved(View preview, boolean outgoing) {
		final Object driver = outgoing ? sOutgoingVideo : sIncomingVideo;
		if (driver != null)
			call(driver, "removePreview", preview);
	}

	private static Object newInstance(String className) {
		try {
			final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- call recording

	/**
	 * Records the call into the recordings storage the settings name (internal or external): the file's
	 * path goes to the call's "recording" attribute. The stand-in carries no media, so the recording is
	 * silence, saved through the file storage (the native side writes a descriptor that
	 * filestorage.FileStorageManagerNative opens).
	 */
	static void record(CallEvent call) {
		final int storageType = Instance.preferences.recordingStorage.get().contains("external") ? FileStorage.EXTERNAL : FileStorage.INTERNAL;
		final String name = String.format(Locale.ROOT, "rec_%d_%s.wav", call.getEventId(),
				new SimpleDateFormat("yyMMdd_HHmmss", Locale.ROOT).format(new Date()));
		final FileStorage storage = FileStorageManager.getInstance();
		final File file = storage.save(silentWav(), name, FileStorage.RECORDINGS, storageType) == null
				? null : storage.getFile(name, FileStorage.RECORDINGS, storageType);
		if (file == null) {
			Engine.log("Can't save the recording " + name);
			return;
		}
		call.setAttribute("recording", file.getPath());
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
