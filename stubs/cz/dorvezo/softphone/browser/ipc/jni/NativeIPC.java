// Stands in for the native half of the web app IPC (NativeIPCMediator) and of NativeBrowserLoggingService
// in the SIP engine: it reads the page's requests, has the mediator's capabilities serve them and answers the
// page; it keeps each web view's console to export it.
//
// The engine's message format is its own; the stand-in's is JSON: a request of the page is
// {"id": any, "method": name, "params": {...}}, the answer {"id": same, "result": value} or
// {"id": same, "error": text}; a request of the app to the page is {"method": name}. Methods:
//   getDeviceInfo -> {"performanceProfile": "High"|"Mid"}
//   selectContacts {allowMultipleSelection, maxNumberOfContactsToPick, shouldReturnUri,
//                   shouldReturnCloudUsername, allowedContactSources: [source]} -> [{uri, cloudUsername, contactId}]
//   selectFiles {mimeTypes: [type], maxFileCount} -> [{name, size, data (base64)}]
//   openFile {name, mimeType, size, sha256, data (base64), strategy: OpenInApp|OpenBySystem|SaveToDisk} -> true
//   openURL {url}, resetApp, joinConference, leaveConference -> true
// A canceled pick answers the error "canceled".
package cz.dorvezo.softphone.browser.ipc.jni;

import android.util.Base64;

import cz.dorvezo.ali.Deserializer;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.EngineStreams;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.badge.NativeBadgeManager;
import cz.dorvezo.libsoftphone.callback.NativeHandle;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.contact.NativeContactsCallback;
import cz.dorvezo.softphone.contact.NativeContactsContract;
import cz.dorvezo.softphone.message.data.FileHandlingStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class NativeIPC {
	private static final Map<NativeIPCMediator, String> sTokens = new WeakHashMap<>();
	private static final Map<String, StringBuilder> sConsoles = new java.util.HashMap<>();

	private NativeIPC() {
	}

	static synchronized void construct(NativeIPCMediator mediator, String webViewToken, ManagerUsecase usecase,
			NativeBadgeManager.NativeBadgeAddress badgeAddress) {
		sTokens.put(mediator, webViewToken);
		NativeBridge.log("IPC with web view " + webViewToken + " for " + usecase
				+ (badgeAddress == null ? "" : ", badge " + badgeAddress.value));
	}

	/**
	 * Writes a line of a web view's console into the engine's log.
	 *
	 * @return true: the engine took the line
	 */
	public static synchronized boolean log(String webViewToken, String level, String source, int line, String message) {
		final String text = level + " " + source + ":" + line + " " + message;
		sConsoles.computeIfAbsent(webViewToken, token -> new StringBuilder()).append(text).append('\n');
		NativeBridge.log("WebView " + webViewToken + ": " + text);
		return true;
	}

	static NativeHandle exportLogs(NativeIPCMediator mediator, NativeExportLogsResultCallback callback) {
		final String logs;
		synchronized (NativeIPC.class) {
			final StringBuilder console = sConsoles.get(sTokens.get(mediator));
			logs = console == null ? "" : console.toString();
		}
		// the file storage's cache, which it gives a URI of for sharing
		final File file = FileStorageManager.getInstance().createCacheFile(sTokens.get(mediator) + "_console.log");
		if (file == null) {
			callback.onExportFailed("No cache file for the logs");
			return new NativeHandle(Disposable.disposed());
		}
		try {
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(logs.getBytes(StandardCharsets.UTF_8));
			}
			callback.onLogsExported(file);
		} catch (IOException e) {
			callback.onExportFailed(e.toString());
		}
		return new NativeHandle(Disposable.disposed());
	}

	static void leaveConferencingRoom(NativeIPCMediator mediator) {
		send(mediator, "{\"method\":\"leaveConferencingRoom\"}");
		call(mediator, "onLeavingConference", new Class<?>[0]);
	}

	static void receive(NativeIPCMediator mediator, String message) {
		Object id = null;
		try {
			final JSONObject request = new JSONObject(message);
			id = request.opt("id");
			final JSONObject params = request.optJSONObject("params") != null ? request.getJSONObject("params") : new JSONObject();
			final Object requestId = id;
			switch (request.getString("method")) {
				case "getDeviceInfo":
					answer(mediator, id, new JSONObject().put("performanceProfile",
							call(mediator, "getPerformanceProfile", new Class<?>[0]).toString()));
					break;
				case "selectContacts":
					call(mediator, "onOpenContactPicker",
							new Class<?>[]{NativeContactsContract.class, NativeContactsCallback.class},
							contract(params), new ContactsCallback(mediator, requestId));
					break;
				case "selectFiles":
					call(mediator, "onSelectFiles",
							new Class<?>[]{String[].class, int.class, NativeFileSelectionResultCallback.class},
							strings(params.optJSONArray("mimeTypes")), params.optInt("maxFileCount", 1),
							new FilesCallback(mediator, requestId));
					break;
				case "openFile":
					final byte[] data = Base64.decode(params.getString("data"), Base64.DEFAULT);
					call(mediator, "onOpenFile",
							new Class<?>[]{Deserializer.class, IPCFileOpenDescriptor.class, FileHandlingStrategy.class},
							deserializer(new ByteArrayInputStream(data)),
							new IPCFileOpenDescriptor(params.getString("name"),
									params.has("mimeType") ? params.getString("mimeType") : null,
									params.has("size") ? params.getInt("size") : null, params.getString("sha256")),
							FileHandlingStrategy.valueOf(params.optString("strategy", "OpenInApp")));
					answer(mediator, id, true);
					break;
				case "openURL":
					call(mediator, "onOpenURL", new Class<?>[]{String.class}, params.getString("url"));
					answer(mediator, id, true);
					break;
				case "resetApp":
					call(mediator, "onAppReset", new Class<?>[0]);
					answer(mediator, id, true);
					break;
				case "joinConference":
					call(mediator, "onJoiningConference", new Class<?>[0]);
					answer(mediator, id, true);
					break;
				case "leaveConference":
					call(mediator, "onLeavingConference", new Class<?>[0]);
					answer(mediator, id, true);
					break;
				default:
					fail(mediator, id, "Unknown method " + request.getString("method"));
			}
		} catch (JSONException | RuntimeException e) {
			NativeBridge.log("IPC message " + message + " failed: " + e);
			fail(mediator, id, String.valueOf(e.getMessage()));
		}
	}

	// ---- the requests' parts

	private static NativeContactsContract contract(JSONObject params) {
		final NativeContactsContract contract = construct(NativeContactsContract.class, new Class<?>[0]);
		setField(contract, "allowMultipleSelection", params.optBoolean("allowMultipleSelection"));
		setField(contract, "shouldReturnCloudUsername", params.optBoolean("shouldReturnCloudUsername"));
		setField(contract, "shouldReturnUri", params.optBoolean("shouldReturnUri"));
		setField(contract, "maxNumberOfContactsToPick", params.optInt("maxNumberOfContactsToPick", 1));
		setField(contract, "allowedContactSourcesArray", strings(params.optJSONArray("allowedContactSources")));
		return contract;
	}

	private static Deserializer deserializer(InputStream source) {
		final Class<?> ptrClass = Deserializer.class.getDeclaredClasses()[0];
		final Object ptr = construct(ptrClass, new Class<?>[0]);
		EngineStreams.attach(ptr, source);
		return construct(Deserializer.class, new Class<?>[]{ptrClass}, ptr);
	}

	private static String[] strings(JSONArray array) {
		final String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = array.optString(i);
		return strings;
	}

	// ---- the answers

	private static final class ContactsCallback implements NativeContactsCallback {
		private NativeIPCMediator mMediator;
		private final Object mId;

		ContactsCallback(NativeIPCMediator mediator, Object id) {
			mMediator = mediator;
			mId = id;
		}

		@Override
		public synchronized void onContactsSelected(StreamParty[] contacts) {
			if (mMediator == null)
				return;
			final JSONArray result = new JSONArray();
			try {
				for (StreamParty party : contacts)
					result.put(new JSONObject()
							.putOpt("uri", party.getCurrentTransportUri())
							.putOpt("cloudUsername", party.genericUri)
							.putOpt("contactId", party.contactId == null ? null : party.contactId.id));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			answer(mMediator, mId, result);
		}

		@Override
		public synchronized void onSelectionCanceled() {
			if (mMediator != null)
				fail(mMediator, mId, "canceled");
		}

		@Override
		public synchronized void close() {
			mMediator = null;
		}
	}

	private static final class FilesCallback implements NativeFileSelectionResultCallback {
		private NativeIPCMediator mMediator;
		private final Object mId;

		FilesCallback(NativeIPCMediator mediator, Object id) {
			mMediator = mediator;
			mId = id;
		}

		@Override
		public synchronized void accept(List<NativeIPCFileSelectionDescriptor> files) {
			if (mMediator == null)
				return;
			final JSONArray result = new JSONArray();
			try {
				for (NativeIPCFileSelectionDescriptor descriptor : files) {
					final File file = descriptor.getFile();
					result.put(new JSONObject()
							.put("name", file.getName())
							.put("size", file.length())
							.put("data", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP)));
				}
			} catch (JSONException | IOException e) {
				fail(e.toString());
				return;
			}
			answer(mMediator, mId, result);
		}

		@Override
		public synchronized void cancel() {
			if (mMediator != null)
				NativeIPC.fail(mMediator, mId, "canceled");
		}

		@Override
		public synchronized void fail(String reason) {
			if (mMediator != null)
				NativeIPC.fail(mMediator, mId, reason);
		}

		@Override
		public synchronized void close() {
			mMediator = null;
		}
	}

	private static void answer(NativeIPCMediator mediator, Object id, Object result) {
		try {
			send(mediator, new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("result", result).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void fail(NativeIPCMediator mediator, Object id, String error) {
		try {
			send(mediator, new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("error", error).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(NativeIPCMediator mediator, String message) {
		call(mediator, "send", new Class<?>[]{String.class}, message);
	}

	// ---- reaching the Java side as JNI does: private members included

	private static Object call(NativeIPCMediator mediator, String name, Class<?>[] types, Object... args) {
		try {
			final Method method = NativeIPCMediator.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(mediator, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static <T> T construct(Class<T> type, Class<?>[] types, Object... args) {
		try {
			final Constructor<T> constructor = type.getDeclaredConstructor(types);
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setField(Object target, String name, Object value) {
		try {
			final Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
