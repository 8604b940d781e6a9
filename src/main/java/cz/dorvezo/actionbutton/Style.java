package cz.dorvezo.actionbutton;

/**
 * The looks of an action button: as it stands, or pressed.
 */
public enum Style {
	Normal(""),
	Pressed("Pressed");

	/** what the style's color settings end with, e.g. backgroundColorPressed */
	final String suffix;

	Style(String suffix) {
		this.suffix = suffix;
	}
}
