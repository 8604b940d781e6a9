// Stands in for the native SIP engine (libsoftphone): its BroadSoft XSI client, as far as the call logs go.
package cz.dorvezo.libsoftphone;

import android.net.Uri;
import android.util.Base64;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.callback.CallLogCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fetches the call logs of the default account from its BroadSoft XSI server: the account's {@code xsiUrl}
 * (the root of the XSI actions, e.g. {@code https://xsp.example.com/com.broadsoft.xsi-actions}) names the
 * server, its {@code username} and {@code password} sign in.
 */
final class EngineBroadsoft {
	private EngineBroadsoft() {
	}

	static void fetchCallLogs(CallLogCallback callback) {
		final EngineAccounts.Account account = Engine.accounts().get(Engine.accounts().defaultIndex());
		new Thread(() -> {
			Json.Dict[] entries = null;
			try {
				entries = account == null ? null : fetch(account.xml);
			} catch (Exception e) {
				Engine.log("Fetching the BroadSoft call logs failed: " + e);
			}
			final Json.Dict[] result = entries;
			Engine.post(() -> callback.onCallLogReceived(result));
		}, "xsi-call-logs").start();
	}

	/**
	 * GET {xsiUrl}/v2.0/user/{username}/directories/CallLogs: the lists placed, received and missed of
	 * callLogsEntry elements.
	 */
	private static Json.Dict[] fetch(Xml account) throws Exception {
		final String root = account.getChildValue("xsiUrl");
		if (root == null || root.isEmpty())
			throw new IllegalStateException("the account names no XSI server");
		final String user = account.getChildValue("username");
		final String password = account.getChildValue("password");
		final HttpURLConnection connection = (HttpURLConnection) new URL(root + "/v2.0/user/" + Uri.encode(user)
				+ "/directories/CallLogs").openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
				(user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		final List<Json.Dict> entries = new ArrayList<>();
		try (InputStream in = connection.getInputStream()) {
			for (Xml list : Xml.parse(in).getChildren()) {
				for (Xml entry : list.getChildren()) {
					final Json.Dict record = new Json.Dict();
					record.put("type", list.getName());
					record.put("name", entry.getChildValue("name"));
					record.put("number", entry.getChildValue("phoneNumber"));
					record.put("time", OffsetDateTime.parse(entry.getChildValue("time")).toInstant().toEpochMilli());
					entries.add(record);
				}
			}
		} finally {
			connection.disconnect();
		}
		entries.sort(Comparator.comparingDouble((Json.Dict record) -> record.get("time").asDouble()).reversed());
		return entries.toArray(new Json.Dict[0]);
	}
}
