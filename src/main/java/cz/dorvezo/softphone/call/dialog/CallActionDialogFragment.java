/*
 * Base of the pick-one dialogs of the call screen. It builds a bare list, fills it from the
 * subclass's adapter, paints it in the subclass's background color and sends item clicks to the
 * subclass's onItemClick.
 */
package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;

/**
 * A bottom sheet listing actions to pick one from.
 */
public abstract class CallActionDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	protected abstract CallActionItemAdapter getAdapter();

	protected abstract int getViewBgColor();

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		final ListView list = new ListView(requireContext());
		// getAdapter is called each time the view is created, so the subclass can read fresh data
		// there.
		list.setAdapter(getAdapter());
		list.setOnItemClickListener(this);
		list.setBackgroundColor(getViewBgColor());
		return list;
	}
}
