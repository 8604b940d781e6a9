/*
 * Has no behavior of its own: the constructor passes every argument to DraggableAdapter unchanged,
 * including a null click listener.
 */
package cz.dorvezo.settings;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * A {@link DraggableAdapter} of plain entries.
 */
public class ItemAdapter extends DraggableAdapter
{
	public ItemAdapter(Context context, OnStartDragListener dragStartListener, String titleEnabled,
			String titleDisabled, @Nullable ItemClickedListener itemClickedListener)
	{
		super(context, dragStartListener, titleEnabled, titleDisabled, itemClickedListener);
	}
}
