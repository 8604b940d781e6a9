package cz.dorvezo.forms;

/**
 * The screen that shows a form: widgets ask it to store the form's values.
 */
public interface FormController
{
	/**
	 * Widgets pass no values, so what gets stored is up to the controller.
	 */
	void save();
}
