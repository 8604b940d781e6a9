/*
 * Keeps one NRewriting parsed from the incoming XML and rebuilds the whole rule list view from it
 * after every structural change. Views hold no state of their own beyond listeners bound to the
 * rule objects. Adding a condition or action goes through RuleSelectionDialog: showRuleSelection
 * remembers the rule in mEditedRule and offers only the item types allowed for mType, and
 * onRuleSelected adds the chosen item to that rule. Long-pressing a rule header or an item removes
 * it. The rules are written back to XML when state is saved and when the done action returns the
 * result.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.data.nrewrite.RuleItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.gui.databinding.RewritingRuleItemBinding;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits number rewriting rules: the conditions and the actions of each rule. Takes the rules as
 * XML in {@link #INTENT_EXTRA_REWRITING_DATA} and gives them back there; what can be picked
 * depends on {@link #INTENT_EXTRA_REWRITING_TYPE} (1 for incoming calls, 3 for a dial action).
 */
public class NumberRewritingActivity extends RewritingBase implements RuleSelectionDialog.DialogInterface
{
	/**
	 * These are intent keys. The data key also stores the edited rules in saved state.
	 */
	public static final String INTENT_EXTRA_REWRITING_TYPE = "INTENT_EXTRA_REWRITING_TYPE";
	public static final String INTENT_EXTRA_REWRITING_DATA = "INTENT_EXTRA_REWRITING_DATA";
	private static final String STATE_EDITED_RULE = "STATE_EDITED_RULE";

	/**
	 * Passed to isAvailable to limit which item types are offered. It is 0 when the intent has no
	 * type.
	 */
	private int mType;
	private NRewriting mRewriting;
	private LinearLayout mRulesView;
	/**
	 * The rule that the open selection dialog adds to. It survives recreation as its index in the
	 * rule list, where -1 means none.
	 */
	private NRewriting.Rule mEditedRule;

	@Override
	protected View createContent()
	{
		mType = getIntent().getIntExtra(INTENT_EXTRA_REWRITING_TYPE, 0);
		String data = getIntent().getStringExtra(INTENT_EXTRA_REWRITING_DATA);
		// A missing extra is parsed as an empty rule set.
		mRewriting = new NRewriting(data == null ? "" : data);

		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		mRulesView = new LinearLayout(this);
		mRulesView.setOrientation(LinearLayout.VERTICAL);
		vertical.addView(mRulesView);

		Button addRule = new Button(this);
		addRule.setText(R.string.add);
		addRule.setOnClickListener(v -> {
			mRewriting.getRules().add(new NRewriting.Rule());
			// Every add or remove rebuilds the list, so the rule numbers and item views match the
			// model.
			refreshRules();
		});
		vertical.addView(createViewWithButton(R.string.add_rewriting_rule, addRule));

		ScrollView content = new ScrollView(this);
		content.addView(vertical);
		refreshRules();
		return content;
	}

	private void refreshRules()
	{
		mRulesView.removeAllViews();
		List<NRewriting.Rule> rules = mRewriting.getRules();
		for (int i = 0; i < rules.size(); i++)
		{
			NRewriting.Rule rule = rules.get(i);
			TextView header = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
			// Rules are numbered from 1, so the third rule in the list gets rewriting_rule_title
			// with 3.
			header.setText(getString(R.string.rewriting_rule_title, i + 1));
			header.setOnLongClickListener(v -> {
				// Removes the rule by object rather than by index, so the captured listener still
				// finds its rule after earlier rules are removed.
				mRewriting.getRules().remove(rule);
				refreshRules();
				return true;
			});
			mRulesView.addView(header);

			for (RuleCondition condition : rule.getConditions())
			{
				// Each item view gets its own remover, so createItemView does not need to know
				// whether the item is a condition or an action.
				mRulesView.addView(createItemView(condition, () -> rule.getConditions().remove(condition)));
			}
			mRulesView.addView(createAddButton(R.string.add_condition, rule, RuleSelectionDialog.CONDITION));
			for (RuleAction action : rule.getActions())
			{
				mRulesView.addView(createItemView(action, () -> rule.getActions().remove(action)));
			}
			mRulesView.addView(createAddButton(R.string.add_action, rule, RuleSelectionDialog.ACTION));
		}
	}

	private View createItemView(RuleItem item, Runnable remove)
	{
		RewritingRuleItemBinding binding = RewritingRuleItemBinding.inflate(getLayoutInflater());
		binding.type.setText(item.getTitle());
		binding.spinner.setVisibility(View.GONE);
		RuleItem.Param param = item.getParam();
		// A parameter with an input type gets a text field, and one without an input type gets a
		// switch storing "1" or "0". An item with no parameter hides both.
		binding.param.setVisibility(param != null && param.getInputType() != null ? View.VISIBLE : View.GONE);
		binding.switchParam.setVisibility(param != null && param.getInputType() == null ? View.VISIBLE : View.GONE);
		if (param != null && param.getInputType() != null)
		{
			binding.param.setInputType(param.getInputType());
			binding.param.setHint(param.getHint());
			binding.param.setText(param.getValue());
			binding.param.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Each edit is written straight into the item without a rebuild, so the model
					// is current when it is saved or returned.
					item.setParam(s.toString());
				}
			});
		}
		else if (param != null)
		{
			binding.switchParam.setText(param.getHint());
			// Any value other than "1", null included, shows the switch off.
			binding.switchParam.setChecked("1".equals(param.getValue()));
			binding.switchParam.setOnCheckedChangeListener((button, checked) -> item.setParam(checked ? "1" : "0"));
		}
		binding.getRoot().setOnLongClickListener(v -> {
			remove.run();
			refreshRules();
			return true;
		});
		return binding.getRoot();
	}

	private View createAddButton(int titleRes, NRewriting.Rule rule, int kind)
	{
		Button button = new Button(this);
		button.setText(titleRes);
		button.setOnClickListener(v -> showRuleSelection(rule, kind));
		return button;
	}

	private void showRuleSelection(NRewriting.Rule rule, int kind)
	{
		// The rule's conditions and actions are passed together to isAvailable, so whether a type
		// is offered can depend on both lists.
		List<RuleItem> current = new ArrayList<>(rule.getConditions());
		current.addAll(rule.getActions());
		// Type numbers run from 0 to below TYPE_COUNT of the chosen kind. A null from fromType
		// skips that number.
		int count = kind == RuleSelectionDialog.CONDITION ? RuleCondition.TYPE_COUNT : RuleAction.TYPE_COUNT;
		ArrayList<Integer> available = new ArrayList<>();
		for (int type = 0; type < count; type++)
		{
			RuleItem item = kind == RuleSelectionDialog.CONDITION ? RuleCondition.fromType(type) : RuleAction.fromType(type);
			if (item != null && item.isAvailable(mType, current))
			{
				available.add(type);
			}
		}

		// Remembered before the dialog opens, because the dialog answers through onRuleSelected,
		// which receives only the item.
		mEditedRule = rule;
		Bundle args = new Bundle();
		args.putInt(RuleSelectionDialog.TYPE_EXTRA, kind);
		args.putIntegerArrayList(RuleSelectionDialog.ITEMS_EXTRA, available);
		RuleSelectionDialog dialog = new RuleSelectionDialog();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), RuleSelectionDialog.class.getSimpleName());
	}

	@Override
	public void onRuleSelected(RuleItem ruleItem)
	{
		// When no rule is being edited, for example after a restore that held -1, the selection is
		// dropped.
		if (mEditedRule == null)
		{
			return;
		}
		if (ruleItem instanceof RuleCondition)
		{
			mEditedRule.getConditions().add((RuleCondition) ruleItem);
		}
		else if (ruleItem instanceof RuleAction)
		{
			mEditedRule.getActions().add((RuleAction) ruleItem);
		}
		refreshRules();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(INTENT_EXTRA_REWRITING_DATA, mRewriting.getRulesXML().toString());
		// indexOf gives -1 when no rule is being edited or when the edited rule has been removed.
		outState.putInt(STATE_EDITED_RULE, mRewriting.getRules().indexOf(mEditedRule));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// recreated, it goes on with the rules as the user left them, not as the intent handed them
		mRewriting = new NRewriting(savedInstanceState.getString(INTENT_EXTRA_REWRITING_DATA));
		int edited = savedInstanceState.getInt(STATE_EDITED_RULE);
		// -1 becomes null. Any other index is looked up in the rules just re-parsed from the saved
		// XML.
		mEditedRule = edited < 0 ? null : mRewriting.getRules().get(edited);
		refreshRules();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.account_menu, menu);
		// The app font is applied to the inflated items before the base class handles the menu.
		ViewUtil.API.applyFontToMenu(menu, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_done)
		{
			// Returns the rules as XML under the same key they arrived with, so the caller reads
			// the result the same way it passed the input.
			setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_REWRITING_DATA, mRewriting.getRulesXML().toString()));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
