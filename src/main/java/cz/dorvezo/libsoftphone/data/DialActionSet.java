package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dial actions to choose from, by scope: "gsm" for cellular accounts, "" for the rest. A scope
 * with more than one action makes the user choose.
 */
public class DialActionSet {
	/**
	 * LinkedHashMap keeps scopes in insertion order, so asJson writes them in the order each scope
	 * was first put.
	 */
	private final Map<String, List<DialAction>> mActions = new LinkedHashMap<>();

	/**
	 * Adds an action to choose from in the scope.
	 */
	public void put(String scope, DialAction action) {
		// Duplicates are kept, so adding the same action twice makes a scope offer a choice.
		mActions.computeIfAbsent(scope, s -> new ArrayList<>()).add(action);
	}

	public static DialActionSet dialActionSetForDialAction(DialAction action) {
		final DialActionSet set = new DialActionSet();
		set.put("", action);
		return set;
	}

	/**
	 * @return the actions for a single tap on a number, as the {@code dialActionsSingleTap} setting lists them
	 */
	public static DialActionSet dialActionSetForSingleTap() {
		return fromSetting("dialActionsSingleTap", DialAction.VOICE_CALL.id);
	}

	public static DialActionSet dialActionSetForDoubleTap() {
		return fromSetting("dialActionsDoubleTap", DialAction.VIDEO_CALL.id);
	}

	public static DialActionSet dialActionSetForLongPress() {
		// The default lists two actions, so a long press makes the user choose.
		return fromSetting("dialActionsLongPress", DialAction.VOICE_CALL.id + "," + DialAction.VIDEO_CALL.id);
	}

	private static DialActionSet fromSetting(String name, String defaultIds) {
		final DialActionSet set = new DialActionSet();
		// The setting is a comma list; ids are trimmed and blanks dropped. For example, "
		// voiceCall, ,videoCall" gives two actions.
		for (String id : Instance.preferences.new Key<>(name, defaultIds).get().split(","))
			if (!id.trim().isEmpty())
				set.put("", new DialAction(id.trim()));
		return set;
	}

	/**
	 * @return the first action of the scope, else of the "" scope; null when neither has any
	 */
	public DialAction dialActionForScope(String scope) {
		final DialAction[] options = optionsForScope(scope);
		// Null when neither the scope nor "" has an action.
		return options.length == 0 ? null : options[0];
	}

	/**
	 * @return the actions of the scope, else those of the "" scope
	 */
	public DialAction[] optionsForScope(String scope) {
		List<DialAction> actions = mActions.get(scope);
		// A scope with an empty list falls back to "" as well.
		if (actions == null || actions.isEmpty())
			actions = mActions.get("");
		// Always a new array, so callers may change it.
		return actions == null ? new DialAction[0] : actions.toArray(new DialAction[0]);
	}

	/**
	 * @return whether a scope offers a choice
	 */
	public boolean hasOptions() {
		// Counts per scope, so one action in "gsm" and one in "" is not a choice.
		for (List<DialAction> actions : mActions.values())
			if (actions.size() > 1)
				return true;
		return false;
	}

	/**
	 * @return whether the dial actions of the event ({@code dialAction} transient) offer a choice
	 */
	public static boolean hasOptions(Event event) {
		// An event without a dialAction transient gives an empty set and so false.
		return fromJson(event.transients.get("dialAction")).hasOptions();
	}

	/**
	 * @return the set as a dictionary of scopes to arrays of action ids
	 */
	public Json asJson() {
		final Json.Dict dict = new Json.Dict();
		mActions.forEach((scope, actions) -> {
			final Json.Array ids = new Json.Array();
			for (DialAction action : actions)
				ids.add(action.id);
			dict.put(scope, ids);
		});
		return new Json(dict);
	}

	/**
	 * @return the set that {@link #asJson()} made; an empty one for null
	 */
	public static DialActionSet fromJson(Json json) {
		final DialActionSet set = new DialActionSet();
		final Json.Dict dict = json == null ? null : json.asDict();
		if (dict != null)
			dict.forEach((scope, ids) -> {
				// Entries whose value is not an array are skipped.
				if (ids.asArray() != null)
					for (Json id : ids.asArray())
						set.put(scope, new DialAction(id.asString()));
			});
		return set;
	}
}
