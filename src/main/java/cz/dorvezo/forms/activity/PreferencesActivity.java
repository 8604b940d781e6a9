/*
 * Inflates the theme form named by the FORM_NAME extra and wires its listeners and controller. It
 * then loads the form from preference storage and saves it back on every pause. Saving happens
 * only when the form validates against that same storage.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.theme.Theme;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the form {@code "FORM_NAME"} of the theme, with the values of the preferences; the changes
 * are stored when the user leaves the screen.
 */
public class PreferencesActivity extends Activity implements FormController
{
	protected Form mForm;
	private Storage mStorage;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mForm = Form.inflate(this, Theme.getForm(getIntent().getStringExtra("FORM_NAME")));

		// Listeners are gathered from the whole form before any is bound; the LinkedHashSet drops
		// a listener gathered twice and keeps the order in which they were found.
		Set<Item.BindingListener> listeners = new LinkedHashSet<>();
		mForm.collectListeners(listeners);
		mForm.bindListeners(listeners);
		mForm.setFormController(this);
		// Loading comes after binding and the controller; getStorage creates the storage here on
		// its first use.
		mForm.load(getStorage());

		setContentView(mForm.getView(this));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		save();
	}

	@Override
	public void save()
	{
		// When validation fails, nothing is written at all, not even the fields that are valid.
		if (mForm.validate(getStorage()))
		{
			mForm.save(getStorage());
		}
	}

	protected Storage getStorage()
	{
		// getStorage is protected, so a subclass may return another Storage; here one
		// PreferencesStorage is made on first use and reused for load, validate and save.
		if (mStorage == null)
		{
			mStorage = new PreferencesStorage();
		}
		return mStorage;
	}

	protected void refreshWidgets(List<Widget> widgets)
	{
		for (Widget widget : widgets)
		{
			widget.refreshWidget();
		}
	}
}
