package cz.dorvezo.settings;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * A {@link DraggableAdapter} of the contact sources: an enabled source with settings of its own
 * offers them beside it.
 */
public class ContactSourceAdapter extends DraggableAdapter
{
	public ContactSourceAdapter(Context context, OnStartDragListener dragStartListener, String titleEnabled,
			String titleDisabled, @Nullable ItemClickedListener itemClickedListener)
	{
		// All behaviour comes from DraggableAdapter. This subclass makes the abstract adapter
		// usable for contact sources.
		super(context, dragStartListener, titleEnabled, titleDisabled, itemClickedListener);
	}
}
