/*
 * Wraps the chime fragment layout for the base view class and relays bottom-navigation selections
 * to every registered listener as an item id. The fragment container's visibility follows its
 * child view changes: it is shown when a child is added and hidden when one is removed.
 * Registering a listener immediately replays a home selection.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeFragmentBinding

class ChimeFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : ChimeBaseFragmentViewMvxImp<ChimeFragmentViewMvx.Listener>(
    ChimeFragmentBinding.inflate(
        inflater,
        container,
        false
    )
), ChimeFragmentViewMvx, ViewGroup.OnHierarchyChangeListener {
    /**
     * The cast holds because the constructor passes a ChimeFragmentBinding up to the base class.
     */
    private val chimeFragmentBinding = viewBinding as ChimeFragmentBinding

    init {
        chimeFragmentBinding.navigationView.setOnNavigationItemSelectedListener {
            onNavigationItemChanged(it.itemId)
        }
        chimeFragmentBinding.navigationView.itemBackground = getItemBackground()
        // This view listens to child changes in its own container, which drives the two callbacks
        // below.
        chimeFragmentBinding.fragmentView.setOnHierarchyChangeListener(this)
    }

    override fun registerListener(listener: ChimeFragmentViewMvx.Listener?) {
        super.registerListener(listener)
        // The home selection goes to all registered listeners, not only the new one, so earlier
        // listeners get it again on every registration.
        onNavigationItemChanged(R.id.home)
    }

    override fun onChildViewAdded(parent: View?, child: View?) {
        chimeFragmentBinding.fragmentView.isVisible = true
    }

    override fun onChildViewRemoved(parent: View?, child: View?) {
        // Hides on any removal, even when other children remain, and shows again on the next
        // addition.
        chimeFragmentBinding.fragmentView.isVisible = false
    }

    private fun onNavigationItemChanged(itemId: Int): Boolean {
        listeners.forEach {
            it.onNavigationItemSelected(itemId)
        }
        // Returning true lets the navigation view mark the tapped item as checked.
        return true
    }

    // Highlighted background for the checked item, transparent otherwise
    private fun getItemBackground(): Drawable {
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_checked),
                AppCompatResources.getDrawable(context, R.drawable.ic_chime_home_item_bg)
            )
            // The empty state set matches every state, so it must come after the checked entry,
            // because a StateListDrawable uses the first match.
            addState(IntArray(0), ColorDrawable(Color.TRANSPARENT))
        }
    }
}
