// Stands in for the native SIP engine (libsoftphone): the native half of ActionButtonItem, whose
// values are the child elements of a provisioned actionButton (displayName, actionType, action, uri,
// backgroundColor[Pressed], textColor[Pressed], networkType, callState).
package cz.dorvezo.libsoftphone;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.actionbutton.Condition;
import cz.dorvezo.actionbutton.Style;
import cz.dorvezo.actionbutton.WebServiceResponseCallback;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class EngineActionButtons {

	private EngineActionButtons() {
	}

	public static void construct(ActionButtonItem item, MergeableNodeAttributes attrs) {
		item.mergeValue("displayName", "", attrs);
	}

	public static String getDisplayName(ActionButtonItem item) {
		return item.getString("displayName");
	}

	public static Action getAction(ActionButtonItem item) {
		Action.Type type = Action.Type.Invalid;
		for (Action.Type candidate : Action.Type.values())
			if (candidate.name().equalsIgnoreCase(item.getString("actionType")))
				type = candidate;
		return new Action(type, item.getString("action"));
	}

	public static String getUri(ActionButtonItem item) {
		return item.getString("uri");
	}

	private static String suffix(Style style) {
		return style == Style.Normal ? "" : style.name();
	}

	public static String getBackgroundColor(ActionButtonItem item, Style style) {
		return item.getString("backgroundColor" + suffix(style));
	}

	public static String getTextColor(ActionButtonItem item, Style style) {
		return item.getString("textColor" + suffix(style));
	}

	public static Condition[] getConditions(ActionButtonItem item) {
		final List<Condition> conditions = new ArrayList<>();
		if (!item.getString("networkType").isEmpty())
			conditions.add(new Condition(Condition.Type.NetworkType, item.getString("networkType")));
		if (!item.getString("callState").isEmpty())
			conditions.add(new Condition(Condition.Type.CallState, item.getString("callState")));
		return conditions.toArray(new Condition[0]);
	}

	/**
	 * Calls the button's web service (GET of its URI) and hands the answer, or null when it fails,
	 * to the callback on the main thread.
	 *
	 * @return false when the button has no URI
	 */
	public static boolean startWebService(ActionButtonItem item, WebServiceResponseCallback callback) {
		final String uri = item.getUri();
		if (uri.isEmpty())
			return false;
		new Thread(() -> {
			String response;
			try (InputStream in = new URL(uri).openStream()) {
				response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				response = null;
			}
			final String result = response;
			AndroidUtil.handler.post(() -> callback.onResponse(result));
		}, "ActionButtonWebService").start();
		return true;
	}
}
