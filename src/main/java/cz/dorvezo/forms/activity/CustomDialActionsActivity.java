/*
 * Lists the stored custom dial actions as a column of rows under an add button, and opens
 * EditDialActionActivity to add or edit one. createContent builds the view hierarchy once, and
 * onResume refills the rows from Instance.Storage.DialAction, so changes made in the editor show
 * up on return. Rows are reused: all existing rows are hidden, the first N are shown and refilled,
 * and new rows are appended only when storage holds more actions than there are rows. Each row
 * carries its list index in the row_data tag, which the click handler passes as the edit index and
 * the context menu uses for deletion.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

public class CustomDialActionsActivity extends RewritingBase implements View.OnClickListener {
	/**
	 * Item id of the single entry in the row context menu.
	 */
	private static final int MENU_DELETE = 0;
	private View mTextViewNoRules = null;

	private FloatingActionButton  mButtonAddRule;
	private LinearLayout mListViewRules = null;

	/**
	 * Keeps a row's title view, stored under the holder tag so that a reused row can be refilled
	 * without searching its children.
	 */
	private static class ViewHolder {
		TextView mDisplayName = null;
	}

	@Override
	protected View createContent() {
		final ScrollView contentView = new ScrollView(this);

		final LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.addView(createRulesView());
		contentView.addView(vertical, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return contentView;
	}

	private View createRulesView() {
		final ScrollView scroller = new ScrollView(this);
		scroller.setSmoothScrollingEnabled(true);

		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setGravity(Gravity.CENTER);

		mButtonAddRule = new FloatingActionButton(this);
		mButtonAddRule.setImageResource(R.drawable.ic_add_white_24dp);
		mButtonAddRule.setBackgroundColor(AndroidUtil.getColor(R.color.actionbar_background_color));
		// no elevation, so the add button casts no shadow
		ViewCompat.setElevation(mButtonAddRule, 0.f);
		// The cast assumes the inherited helper returns a LinearLayout that holds the label and
		// the button.
		final LinearLayout buttonContainer = (LinearLayout) createViewWithButton(R.string.dial_action_custom, mButtonAddRule);
		mButtonAddRule.setOnClickListener(this);
		vertical.addView(buttonContainer);

		mTextViewNoRules = createTextFooter(getString(R.string.dial_action_custom_empty));
		vertical.addView(mTextViewNoRules);

		mListViewRules = new LinearLayout(this);
		mListViewRules.setOrientation(LinearLayout.VERTICAL);
		// Vertical padding is a fraction of the screen height; for example, a height of 1920 px
		// gives 48 px above and below the list.
		mListViewRules.setPadding(0, SCREEN_HEIGHT / 40, 0, SCREEN_HEIGHT / 40);

		vertical.addView(mListViewRules);
		scroller.addView(vertical);
		return scroller;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		// The row's index, read from its row_data tag, travels in the menu item's intent so that
		// onContextItemSelected knows which action to delete. refreshListRules sets the tag before
		// it registers this listener.
		menu.add(0, MENU_DELETE, 0, R.string.delete).setIntent(new Intent().putExtra("data", (int) v.getTag(R.id.row_data)));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_DELETE:
				final int position = item.getIntent().getIntExtra("data", 0);
				final DialActionItem actionItem = Instance.Storage.DialAction.getActionItem(position);
				// A null result from deleteDialAction counts as failure and is reported in a
				// toast. On success the list is refilled, so the index tags match storage again.
				final Object node = Instance.Storage.DialAction.deleteDialAction(actionItem.getId());
				if (node != null) {
					refreshListRules();
				} else {
					ToastUtil.longToast(R.string.dial_action_custom_delete_error);
				}
				return true; //consume click
			}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshListRules();
	}

	/**
	 * Rebuilds the visible list from storage and reuses existing row views instead of recreating
	 * them.
	 */
	private void refreshListRules() {
		// setVisibility GONE of all rows to reuse them
		for (int i = 0; i < mListViewRules.getChildCount(); i++)
			mListViewRules.getChildAt(i).setVisibility(View.GONE);

		int actionCount = Instance.Storage.DialAction.getActionCount();
		if (actionCount == 0) {
			mTextViewNoRules.setVisibility(View.VISIBLE);
		} else {
			mTextViewNoRules.setVisibility(View.GONE);

			// first and last choose the row backgrounds. With one action, first=0 and last stays
			// -1, so that row gets rounded_bg. With three actions, rows 1 and 2 get no_rounded_bg
			// in the loop and last=2; afterwards row 0 becomes top-rounded and row 2
			// bottom-rounded.
			int first = -1;
			int last  = -1;
			for (int i = 0; i < actionCount; i++) {
				// getChildAt returns null once i passes the existing rows, which triggers creation
				// of a new row.
				View v = mListViewRules.getChildAt(i);

				ViewHolder holder;
				if (v == null) {
					holder = new ViewHolder();
					v = createRuleRowView(holder);
					mListViewRules.addView(v);
				} else {
					holder = (ViewHolder) v.getTag(R.id.holder);
					v.setVisibility(View.VISIBLE); // may have been changed
				}

				if (first == -1)
					first = i;
				else {
					v.setBackgroundResource(R.drawable.no_rounded_bg);
					last = i;
				}

				holder.mDisplayName.setText(Instance.Storage.DialAction.getActionItem(i).getDisplayName());

				// The tag is rewritten on every refresh, and the click listener reads it at click
				// time, so a reused row always opens its current index.
				v.setTag(R.id.row_data, i);
				v.setOnClickListener(view -> startActivity(createEditDialActionIntent()
						.putExtra(EditDialActionActivity.EXTRA_DIAL_ACTION_INDEX, (int) view.getTag(R.id.row_data))));
				v.setOnCreateContextMenuListener(this);
			}

			// Update background of the first and last row
			if (first != -1) {
				if (last == -1)
					mListViewRules.getChildAt(first).setBackgroundResource(R.drawable.rounded_bg);
				else {
					mListViewRules.getChildAt(first).setBackgroundResource(R.drawable.top_rounded_bg);
					mListViewRules.getChildAt(last).setBackgroundResource(R.drawable.bottom_rounded_bg);
				}
			}
		}
	}

	/**
	 * The title takes all spare width through weight 1, the edit icon sits on a circular
	 * background, and the row has the fixed ROW_HEIGHT with 16 dp side margins. The params are set
	 * on the row itself because the caller adds it without any.
	 */
	private View createRuleRowView(ViewHolder holder) {
		final LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(10, 3, 10, 3);

		final LinearLayout textContainer = new LinearLayout(this);
		holder.mDisplayName = createDisplayTextView();
		textContainer.addView(holder.mDisplayName);
		layout.addView(textContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f));

		final ImageView editImage = new ImageView(this);
		editImage.setImageResource(R.drawable.ic_mode_edit_white_24px);
		// edit image has a circular background
		final ShapeDrawable shape = new ShapeDrawable(new OvalShape());
		shape.getPaint().setColor(AndroidUtil.getColor(R.color.actionbar_background_color));
		editImage.setBackground(shape);

		// 8 dp of padding keeps the icon inset inside the circle; CENTER_INSIDE keeps it from
		// being scaled up.
		final int imagePadding = Units.dp(mDisplayMetrics, 8.f);
		editImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
		editImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// edit image margins
		final int margin = Units.dp(mDisplayMetrics, 6.f);
		params.setMarginStart(margin);
		params.setMarginEnd(margin);
		layout.addView(editImage, params);

		layout.setTag(R.id.holder, holder);

		// the row margins
		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT);
		final int rowMargin = Units.dp(mDisplayMetrics, 16.f);
		rowParams.setMarginStart(rowMargin);
		rowParams.setMarginEnd(rowMargin);
		layout.setLayoutParams(rowParams);
		return layout;
	}

	private TextView createDisplayTextView() {
		final TextView textView = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setPadding(0, 0, 5, 0);
		return textView;
	}

	@Override
	public void onClick(View view) {
		if (view == mButtonAddRule) {
			startActivity(createEditDialActionIntent());
		}
	}

	private Intent createEditDialActionIntent() {
		final Intent intent = new Intent(this, EditDialActionActivity.class);
		// The LABEL extra carries the resource id as a string, not the text. Without an index
		// extra the editor starts in add mode.
		intent.putExtra("LABEL", String.valueOf(R.string.dial_action_custom_add));
		return intent;
	}

}
