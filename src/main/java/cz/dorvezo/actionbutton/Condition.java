package cz.dorvezo.actionbutton;

/**
 * When an action button shows: on a kind of network, or in call states (comma-separated names).
 */
public class Condition {

	public enum Type {
		NetworkType,
		CallState
	}

	public final Type type;
	/**
	 * For CallState, several state names separated by commas.
	 */
	public final String value;

	public Condition(Type type, String value) {
		this.type = type;
		this.value = value;
	}
}
