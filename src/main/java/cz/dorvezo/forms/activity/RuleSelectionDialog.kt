/*
 * Bottom-sheet dialog that lets the user pick one rule condition or rule action. The caller puts a
 * Type value and a list of integer type codes into the arguments. onCreateView maps each code
 * through RuleCondition.fromType or RuleAction.fromType and hands the results to RulesAdapter.
 * Tapping a row reports the RuleItem to the parent's DialogInterface and closes the sheet.
 */
package cz.dorvezo.forms.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.data.nrewrite.RuleAction
import cz.dorvezo.data.nrewrite.RuleCondition
import cz.dorvezo.data.nrewrite.RuleItem
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.RuleSelectionDialogBinding
import cz.dorvezo.gui.databinding.RuleSelectionDialogItemBinding
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class RuleSelectionDialog : BottomSheetDialogFragment(), WithParentInterfaceMixin<RuleSelectionDialog.DialogInterface> {
    interface DialogInterface {
        fun onRuleSelected(ruleItem: RuleItem)
    }

    override val parentType: KClass<DialogInterface> = DialogInterface::class

    private lateinit var binding: RuleSelectionDialogBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = RuleSelectionDialogBinding.inflate(inflater, container, false)

        // parentInterface may be null, in which case the selection is dropped but the sheet still
        // dismisses.
        binding.ruleItemList.adapter = RulesAdapter(binding.root.context) { ruleItem ->
            parentInterface?.onRuleSelected(ruleItem)
            dismiss()
        }

        // Without arguments, ruleType is null and falls to the else branches: the title is empty
        // and no code maps to an item.
        @Type val ruleType = arguments?.getInt(TYPE_EXTRA)
        val items = arguments?.getIntegerArrayList(ITEMS_EXTRA)

        // A missing or empty code list dismisses the dialog at once, yet the inflated root is
        // still returned, because onCreateView must return a View.
        if (items == null || items.isEmpty()) {
            dismiss()
        } else {
            binding.title.text = when (ruleType) {
                CONDITION -> getString(R.string.condition_type)
                ACTION -> getString(R.string.action_type)
                else -> ""
            }
            val castItems = ArrayList<RuleItem>()
            for (item in items){
                // Codes for which fromType yields null are skipped, so the list may be shorter
                // than the input. For example, with an unknown ruleType, all three codes of [1, 2,
                // 3] drop out and the list is empty.
                val ruleItem = when (ruleType) {
                    CONDITION -> RuleCondition.fromType(item)
                    ACTION -> RuleAction.fromType(item)
                    else -> null
                }
                if (ruleItem != null)
                    castItems.add(ruleItem)
            }
            (binding.ruleItemList.adapter as RulesAdapter).refreshData(castItems)
        }

        return binding.root
    }

    companion object {
        const val TYPE_EXTRA = "type_extra"
        const val ITEMS_EXTRA = "items_extra"

        const val CONDITION = 0
        const val ACTION = 1

        @Retention(AnnotationRetention.SOURCE)
        @IntDef(
            CONDITION,
            ACTION
        )
        annotation class Type
    }

    private class RulesAdapter(private val context: Context,
        val onItemClick: ((ruleItem: RuleItem) -> Unit)) : RecyclerView.Adapter<RulesViewHolder>() {
        private val items = ArrayList<RuleItem>()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RulesViewHolder {
            val binding = RuleSelectionDialogItemBinding.inflate(LayoutInflater.from(context), parent, false)
            return RulesViewHolder(binding).apply {
                itemView.setOnClickListener {
                    // The position is read when the row is clicked rather than captured at
                    // creation, because RecyclerView reuses this holder for different rows.
                    onItemClick(items[adapterPosition])
                }
            }
        }

        override fun onBindViewHolder(holder: RulesViewHolder, position: Int) {
            val item = items[position]
            holder.binding.ruleTitle.text = item.title
        }

        /**
         * Replaces the whole list and redraws every row. No diffing is done.
         */
        fun refreshData(data: Collection<RuleItem>){
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }
    }

    private class RulesViewHolder(viewBinding: RuleSelectionDialogItemBinding) : RecyclerView.ViewHolder(viewBinding.root) {
        val binding = viewBinding
    }
}
