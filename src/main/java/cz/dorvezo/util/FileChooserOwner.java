package cz.dorvezo.util;

/**
 * A host (an activity) that has a {@link FileChooser} for the screens it holds.
 */
public interface FileChooserOwner {
	/**
	 * The chooser that the host's screens launch their file dialogs through.
	 */
	FileChooser getFileChooser();
}
