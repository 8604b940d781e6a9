package cz.dorvezo.util.systemUIcontroller;

import androidx.fragment.app.FragmentActivity;

/**
 * A fragment that hides or restores the system bars through its activity's
 * {@link SystemUIController}; the activity must be a {@link SystemUIControlDelegate}.
 */
public interface SystemUIControlFragment {

	/**
	 * An androidx Fragment already has this method.
	 */
	FragmentActivity requireActivity();

	default SystemUIController getSystemUIController() {
		// This throws ClassCastException when the activity is not a SystemUIControlDelegate.
		return ((SystemUIControlDelegate) requireActivity()).getSystemUIController();
	}
}
