// Stands in for the native SIP engine (libsoftphone): the number rewriting of custom dial actions.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * Rewrites the number a custom dial action dials by the action's rules
 * ({@code <rewriting><rule><conditions><condition type="" param=""/></conditions><actions><action type="" param=""/></actions></rule></rewriting>}):
 * the first rule whose conditions all hold does its actions.
 */
final class EngineRewriting {
	private EngineRewriting() {
	}

	/**
	 * Rewrites the user's number when the action is a stored custom dial action.
	 */
	static void apply(RemoteUser user, DialAction action) {
		if (action == null)
			return;
		for (DialActionItem item : EngineSystem.dialActions()) {
			if (item.getId().equals(action.id)) {
				user.originalTransportUri = user.transportUri;
				user.transportUri = rewrite(item.getRewritingXml(), user.transportUri);
				Engine.log("Dial action " + item.getDisplayName() + " rewrote " + user.originalTransportUri + " to " + user.transportUri);
				return;
			}
		}
	}

	static String rewrite(Xml rewriting, String number) {
		for (Xml rule : rewriting.getChildren()) {
			String prefix = "";
			boolean holds = true;
			for (Xml condition : items(rule, "conditions")) {
				final String param = param(condition);
				switch (String.valueOf(condition.getAttribute("type"))) {
					case "startsWith": holds &= number.startsWith(param); prefix = param; break;
					case "doesNotStartWith": holds &= !number.startsWith(param); break;
					case "equals": holds &= number.equals(param); prefix = param; break;
					case "contains": holds &= number.contains(param); break;
					case "lengthEquals": holds &= number.length() == length(param); break;
					case "shorterThan": holds &= number.length() < length(param); break;
					case "longerThan": holds &= number.length() > length(param); break;
					default: holds = false;
				}
			}
			if (!holds)
				continue;
			for (Xml action : items(rule, "actions")) {
				final String param = param(action);
				switch (String.valueOf(action.getAttribute("type"))) {
					case "stripPrefix": number = number.substring(prefix.length()); break;
					case "addPrefix": number = param + number; break;
					case "callThrough": number = param + "," + number; break;
					default: Engine.log("Unknown rewriting action " + action);
				}
			}
			return number;
		}
		return number;
	}

	private static Xml[] items(Xml rule, String group) {
		for (Xml child : rule.getChildren())
			if (child.getName().equals(group))
				return child.getChildren();
		return new Xml[0];
	}

	private static String param(Xml item) {
		final String param = item.getAttribute("param");
		return param == null ? "" : param;
	}

	private static int length(String param) {
		try {
			return Integer.parseInt(param.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
