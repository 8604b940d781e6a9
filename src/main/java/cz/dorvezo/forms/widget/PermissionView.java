package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

import java.util.function.BooleanSupplier;

/**
 * A row of the permissions screen: what the permission is for, and a button that asks for it,
 * or tells that it is granted.
 */
public class PermissionView extends LinearLayout
{
	private final TextView mTitle;
	private final Button mButton;
	@Nullable
	private BooleanSupplier mGranted;

	public PermissionView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mTitle = ViewUtil.API.createTextView(context, R.attr.settingsTitleTextStyle);
		// Width 0 with weight 1 lets the title take whatever room the button leaves.
		addView(mTitle, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f));
		mButton = ViewUtil.API.createButton(context, R.attr.settingsPermissionButtonStyle);
		addView(mButton);
	}

	/**
	 * @param granted tells whether the permission is granted
	 * @param request asks for the permission
	 */
	public void setPermission(@StringRes int title, BooleanSupplier granted, Runnable request)
	{
		mTitle.setText(title);
		mGranted = granted;
		// Replaces any earlier listener. The result of the request isn't watched, so refresh must
		// be called again to show it.
		mButton.setOnClickListener(v -> request.run());
		// Sets the button to the current state at once.
		refresh();
	}

	/**
	 * Shows whether the permission is granted now.
	 */
	public void refresh()
	{
		// Nothing to show before setPermission has been called.
		if (mGranted == null)
		{
			return;
		}
		boolean granted = mGranted.getAsBoolean();
		// Once granted, the button stays disabled so the permission can't be asked for again.
		mButton.setEnabled(!granted);
		mButton.setText(granted ? R.string.permission_granted : R.string.grant);
	}
}
