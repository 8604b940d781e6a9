package cz.dorvezo.actionbutton;

/**
 * What an action button does: sends a command (DTMF digits, or answer, reject, hangup) or calls
 * its web service.
 */
public class Action {

	public enum Type {
		Invalid,
		Command,
		WebService
	}

	public final Type type;
	/**
	 * Read according to type; for Command, the command or digits to send.
	 */
	public final String value;

	public Action(Type type, String value) {
		this.type = type;
		this.value = value;
	}
}
