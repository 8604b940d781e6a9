/*
 * Keeps the generated binding of a calendar sign-in row so that an adapter can reach its views
 * when it binds the row.
 */
package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.ChimeCalendarSignInItemBinding

class CalendarSignInItemHolder(val binding: ChimeCalendarSignInItemBinding) : RecyclerView.ViewHolder(binding.root)
