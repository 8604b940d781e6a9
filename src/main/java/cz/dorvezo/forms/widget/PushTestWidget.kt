/*
 * Builds a list where the user can schedule a push-notification test for each enabled account
 * whose effective incoming-calls mode is push, either now or after a delay. createView inflates
 * the layout, collects those accounts, and hands them to the adapter with a footer at the end. The
 * adapter turns each entry into a row or footer view type. It wires the two row buttons when it
 * creates a view holder and fills in the account name when it binds one. Button presses go through
 * the adapter's callback, which schedules the test with the account id and a delay in seconds.
 */
package cz.dorvezo.forms.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.ali.Json
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.databinding.PushTestFooterItemBinding
import cz.dorvezo.gui.databinding.PushTestListItemBinding
import cz.dorvezo.gui.databinding.PushTestWidgetLayoutBinding
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.key.IncomingCallsMode
import cz.dorvezo.util.AccountExt
import cz.dorvezo.util.AccountUtil
import java.util.stream.Collectors

class PushTestWidget(dict: Json.Dict) : Widget(dict) {
    private companion object {
        /**
         * Delay for the deferred test, in seconds: 15 * 60 = 900, which is fifteen minutes.
         */
        const val PUSH_TEST_DELAY_SEC = 15 * 60
    }

    protected override fun createView(activity: cz.dorvezo.app.Activity): View {
        val binding = PushTestWidgetLayoutBinding.inflate(activity.layoutInflater)
        // An immediate click passes a delay of 0 and a delayed click passes 900.
        val adapter = PushTestAdapter(activity) { item, isDelayed ->
            val delaySeconds = if (isDelayed) PUSH_TEST_DELAY_SEC else 0
            Instance.Notifications.Push.scheduleTest(item.accountId, delaySeconds)
        }
        binding.pushTests.adapter = adapter

        // Only enabled accounts whose effective mode equals the string push are kept; an account
        // with no name gets an empty string.
        val items = AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled) {
            val callsMode = IncomingCallsMode.getEffectiveIncomingCallsMode(it.id)
            return@filterAccounts callsMode == "push"
        }
            .map { Item.PushTest(it.id, AccountUtil.getAccountName(it.id).orElse("")) }
            .collect(Collectors.toList())

        // The footer always comes last, so two matching accounts give [PushTest, PushTest,
        // Footer]; with none, only the footer shows.
        adapter.refreshData(items + Item.Footer)

        return binding.root
    }

    private class PushTestAdapter(
        val context: Context,
        val onTestClick: (Item.PushTest, isDelayed: Boolean) -> Unit
    ) : RecyclerView.Adapter<PushTestAdapter.ViewHolder>() {

        val items = mutableListOf<Item>()

        /**
         * Replaces the whole list and reports a full data change, so every visible row is bound
         * again.
         */
        fun refreshData(update: List<Item>) {
            items.clear()
            items.addAll(update)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

        enum class ViewType(val value: Int) {
            Item(0),
            Footer(1)
        }

        /**
         * Maps each sealed item to the int tag that onCreateViewHolder resolves back through
         * ViewType.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is Item.PushTest -> ViewType.Item.value
            is Item.Footer -> ViewType.Footer.value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder: ViewHolder
            // An int that matches no ViewType value gives null and reaches the throwing branch.
            when (ViewType.values().firstOrNull { it.value == viewType }) {
                ViewType.Item -> {
                    val binding =
                        PushTestListItemBinding.inflate(LayoutInflater.from(context), parent, false)
                    viewHolder = ViewHolder(binding)

                    val itemBinding = viewHolder.binding as PushTestListItemBinding
                    // Listeners are set once per holder and read adapterPosition at click time, so
                    // a recycled holder acts on the item it currently shows.
                    itemBinding.testImmediateButton.setOnClickListener {
                        onTestClick.invoke(
                            items[viewHolder.adapterPosition] as Item.PushTest,
                            false
                        )
                    }
                    itemBinding.testDelayedButton.setOnClickListener {
                        onTestClick.invoke(
                            items[viewHolder.adapterPosition] as Item.PushTest,
                            true
                        )
                    }
                }

                ViewType.Footer -> {
                    val binding =
                        PushTestFooterItemBinding.inflate(LayoutInflater.from(context), parent, false)
                    viewHolder = ViewHolder(binding)
                }

                null -> throw IllegalArgumentException("Wrong view type.")
            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            when (item) {
                is Item.PushTest -> {
                    // This cast holds because rows of this type were inflated with
                    // PushTestListItemBinding in onCreateViewHolder.
                    val itemBinding = holder.binding as PushTestListItemBinding
                    itemBinding.accountName.text = item.accountName
                }

                is Item.Footer -> {
                    // NOP, no need to bind anything.
                }
            }
        }
    }

    /**
     * There is one PushTest entry per listed account, keyed by account id, plus the single Footer
     * object.
     */
    sealed interface Item {
        data class PushTest(val accountId: String, val accountName: String) : Item
        object Footer : Item
    }
}
