/*
 * Lists calendar providers the user can sign into or out of. Each row shows a provider logo and a
 * sign-in or sign-out label. A tap hands the row's data to the callback. refreshData replaces the
 * whole list, dropping Google entries that are already signed in, and redraws every row.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeCalendarSignInItemBinding
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CalendarSingInData

class CalendarsSignInAdapter(
    private val context: Context,
    private val callback: (CalendarSingInData) -> Unit
) : RecyclerView.Adapter<CalendarSignInItemHolder>() {
    /**
     * Holds only the filtered result of the last refreshData call and starts empty.
     */
    private val items = ArrayList<CalendarSingInData>()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarSignInItemHolder {
        val binding = ChimeCalendarSignInItemBinding.inflate(LayoutInflater.from(context), parent, false)
        val holder = CalendarSignInItemHolder(binding)
        // The position is read when the tap happens, not when the holder is created, so a recycled
        // holder reports the item it currently shows.
        holder.binding.root.setOnClickListener { callback(items[holder.adapterPosition]) }
        return holder
    }

    override fun onBindViewHolder(holder: CalendarSignInItemHolder, position: Int) {
        val item = items[position]
        // Types other than Google and Office 365 leave the logo as it is.
        when (item.calendarType) {
            CalendarType.GOOGLE -> holder.binding.signInLogo.setImageResource(R.drawable.ic_google_logo)
            CalendarType.OFFICE_365 -> holder.binding.signInLogo.setImageResource(R.drawable.ic_ms_logo)
            else -> {}
        }
        // The label offers the opposite action to the current state: signed-in entries show sign
        // out, others show sign in.
        holder.binding.signInText.text = if (item.isSignedIn) {
            AndroidUtil.getResources().getString(R.string.chime_calendar_sign_out)
        } else {
            AndroidUtil.getResources().getString(R.string.chime_calendar_sign_in)
        }
    }

    fun refreshData(data: Collection<CalendarSingInData>) {
        items.clear()
        // Signed-in Google entries are removed, so Google appears only while signed out. Office
        // 365 stays in both states.
        items.addAll(data.filter {
            !(it.calendarType == CalendarType.GOOGLE && it.isSignedIn)
        })
        // Every row is rebound, since the list may change in any way.
        notifyDataSetChanged()
    }
}
