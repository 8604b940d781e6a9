package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

/**
 * Base of the settings screens: the title comes from the {@code "LABEL"} extra, which is a text,
 * an {@code "@name"} of a string, or the id of a string resource as a decimal number.
 */
public abstract class Activity extends cz.dorvezo.app.Activity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String label = getLabel();
		// An empty or missing label keeps the title the activity already has.
		if (!TextUtils.isEmpty(label))
		{
			setTitle(label);
		}
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Nullable
	protected String getLabel()
	{
		String label = getIntent().getStringExtra("LABEL");
		Integer resId = Types.toInt(label);
		// A label read as a number is used as a string resource id. getString() throws when no
		// string has that id.
		return resId != null ? getString(resId) : Theme.getString(label);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up behaves like Back: it returns to the previous screen, not to a declared parent.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
