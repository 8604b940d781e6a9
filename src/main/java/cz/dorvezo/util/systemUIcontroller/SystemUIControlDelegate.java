package cz.dorvezo.util.systemUIcontroller;

/**
 * An activity that owns a {@link SystemUIController}.
 */
public interface SystemUIControlDelegate {
	/**
	 * This is shared by every fragment of the activity that implements SystemUIControlFragment.
	 */
	SystemUIController getSystemUIController();
}
