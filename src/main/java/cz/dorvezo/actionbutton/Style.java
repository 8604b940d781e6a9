package cz.dorvezo.actionbutton;

/**
 * The looks of an action button: as it stands, or pressed.
 */
public enum Style {
	Normal,
	Pressed
}
