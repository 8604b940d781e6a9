/*
 * Shows the titles in the platform's single-choice rows and checks only the row at the selected
 * index.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Lists titles to pick one of, the selected one checked.
 */
public class TitleAdapter extends ArrayAdapter<String> {
	private final int mSelected;

	public TitleAdapter(Context context, List<String> titles, int selected) {
		super(context, android.R.layout.simple_list_item_single_choice, titles);
		mSelected = selected;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// Rows are reused, so each row's check is set both ways; an index outside the list checks
		// no row.
		if (view instanceof Checkable)
			((Checkable) view).setChecked(position == mSelected);
		return view;
	}
}
