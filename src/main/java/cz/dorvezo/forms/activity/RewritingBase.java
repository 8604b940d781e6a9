package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

/**
 * Base of the screens that edit dial actions and rewriting rules: a content made by the subclass,
 * with rows sized by the screen.
 */
public abstract class RewritingBase extends Activity
{
	protected DisplayMetrics mDisplayMetrics;
	/**
	 * Set in onCreate before createContent, so subclasses may use them from createContent on.
	 */
	protected int SCREEN_HEIGHT;
	protected int ROW_HEIGHT;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDisplayMetrics = getResources().getDisplayMetrics();
		SCREEN_HEIGHT = mDisplayMetrics.heightPixels;
		// A row is 56 dp tall; at a density of 2.0 that is about 112 pixels.
		ROW_HEIGHT = Units.dp(mDisplayMetrics, 56.f);
		setContentView(createContent());
	}

	protected abstract View createContent();

	/**
	 * @return a row of the title and the button at its end
	 */
	protected View createViewWithButton(int titleRes, View button)
	{
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = Units.dp(mDisplayMetrics, 16.f);
		row.setPadding(padding, padding, padding, padding);

		TextView title = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
		title.setText(titleRes);
		// Width 0 with weight 1 gives the title whatever space the button leaves, so a long title
		// wraps instead of pushing the button out.
		row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f));
		row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * @return a line of explaining text
	 */
	protected View createTextFooter(String text)
	{
		TextView footer = new TextView(this);
		int padding = Units.dp(mDisplayMetrics, 16.f);
		footer.setPadding(padding, padding, padding, padding);
		footer.setGravity(Gravity.CENTER);
		footer.setText(text);
		return footer;
	}
}
