/*
 * Builds the provider list screen from view bindings and turns user actions into calls on every
 * registered listener: the two new-account buttons, a tap on a provider row and a swipe to
 * refresh. The view is driven back through showLoadingProviders, which toggles the refresh
 * spinner, and showProviders. showProviders replaces the adapter contents and shows the
 * empty-state text when there are no rows. The inner adapter keeps its own copy of the items and
 * loads each row's icon with Glide.
 */
package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.ProviderItem
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.ProviderItemBinding
import cz.dorvezo.gui.databinding.ProviderListBinding
import cz.dorvezo.util.Units

class ProviderListViewMvxImpl(inflater: LayoutInflater) : BaseObservableViewMvx<ProviderListViewMvx.Listener>(),
        ProviderListViewMvx {
    private val viewBinding = ProviderListBinding.inflate(inflater, null, false)

    init {
        rootView = viewBinding.root
        viewBinding.newSipAccount.setOnClickListener {
            listeners.forEach { it.onNewSipAccountClicked() }
        }
        viewBinding.newGSMAccount.setOnClickListener {
            listeners.forEach { it.onNewGsmAccountClicked() }
        }
        // The adapter is created once here, and showProviders casts it back to
        // ProviderListAdapter, so setting an adapter of another type would fail at that cast.
        viewBinding.providerList.adapter = ProviderListAdapter(rootView.context) { providerInfo ->
            listeners.forEach { it.onProviderSelected(providerInfo) }
        }
        viewBinding.providerListSwipeRefresh.setOnRefreshListener { listeners.forEach { it.onProvidersRefreshRequested() } }
    }

    override fun showLoadingProviders(show: Boolean) {
        viewBinding.providerListSwipeRefresh.isRefreshing = show
    }

    override fun showProviders(providers: Collection<ProviderItem>) {
        (viewBinding.providerList.adapter as ProviderListAdapter).refreshData(providers)
        viewBinding.providerListEmptyText.visibility = if (providers.isEmpty()) View.VISIBLE else View.GONE
    }

    inner class ProviderListAdapter(
            private val context: Context,
            private val callback: (providerInfo: ProviderItem) -> Unit
    ) : RecyclerView.Adapter<ProviderListAdapter.ProviderItemHolder>() {
        private val items = mutableListOf<ProviderItem>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderItemHolder {
            val viewBinding = ProviderItemBinding.inflate(LayoutInflater.from(context), parent, false)
            val holder = ProviderItemHolder(viewBinding)
            // The position is read when the click happens rather than when the holder is created,
            // so a recycled holder reports the item it currently shows.
            holder.binding.root.setOnClickListener { callback(items[holder.adapterPosition]) }
            return holder
        }

        override fun onBindViewHolder(holder: ProviderItemHolder, position: Int) {
            val providerInfo = items[position]
            holder.binding.title.text = providerInfo.title

            val glide = Glide.with(holder.itemView.context)

            // Clearing first cancels any load still pending for a recycled view, so an earlier
            // row's icon cannot land in it.
            glide.clear(holder.binding.icon)
            glide.load(providerInfo.iconUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .override(Units.dp(50f), Units.dp(50f))
                    .into(holder.binding.icon)
        }

        /**
         * The items are copied rather than referenced. The whole dataset is reported as changed,
         * so every visible row rebinds.
         */
        fun refreshData(data: Collection<ProviderItem>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        inner class ProviderItemHolder(viewBinding: ProviderItemBinding) :
                RecyclerView.ViewHolder(viewBinding.root) {
            val binding = viewBinding
        }
    }
}
