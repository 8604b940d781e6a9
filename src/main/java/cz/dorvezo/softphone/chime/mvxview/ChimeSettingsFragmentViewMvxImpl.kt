/*
 * Implements the settings view over an inflated binding, filling its fields from CloudUserData and
 * reading them back into a new CloudUserData. The calendar chosen through setCalendarSelected is
 * kept in a field so getSelectedData can return it along with the field contents. Taps on the
 * calendar selector and on sign-in rows go to every registered listener, and
 * updateCalendarSelectDisplay controls whether selector taps reach them.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeSettingsBinding
import cz.dorvezo.softphone.chime.adapter.CalendarsSignInAdapter
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.widget.ChimeEditText

class ChimeSettingsFragmentViewMvxImpl(inflater: LayoutInflater, container: ViewGroup?) :
        BaseObservableViewMvx<ChimeSettingsFragmentViewMvx.Listener>(), ChimeSettingsFragmentViewMvx,
        ChimeEditText.Listener {

    private val chimeSettingsBinding: ChimeSettingsBinding = ChimeSettingsBinding.inflate(inflater, container, false)
    private lateinit var calendarsSignInAdapter: CalendarsSignInAdapter

    private var selectedCalendar: ChimeCalendar? = null

    init {
        // rootView must be set first, because the adapter and layout manager below take their
        // context from it.
        rootView = chimeSettingsBinding.root
        calendarsSignInAdapter = CalendarsSignInAdapter(rootView.context) { data ->
            for (listener in listeners) {
                listener.onCalendarSingInClicked(data)
            }
        }
        chimeSettingsBinding.calendarAccountsView.adapter = calendarsSignInAdapter
        chimeSettingsBinding.calendarAccountsView.layoutManager =
                LinearLayoutManager(rootView.context, RecyclerView.VERTICAL, false)
        // The display-name field registers this class too, but onTextClicked only acts on the
        // calendar selector, so its taps reach no listener.
        chimeSettingsBinding.settingsDisplayNameView.setListener(this)
        chimeSettingsBinding.settingsCalendarSelectView.setListener(this)
    }

    override fun onTextClicked(editText: ChimeEditText) {
        // Compares against the calendar selector view so that only its taps open calendar
        // selection.
        if (editText == chimeSettingsBinding.settingsCalendarSelectView) {
            for (listener in listeners) {
                listener.onCalendarSelectClicked()
            }
        }
    }

    override fun displayUserData(data: ChimeSettingsFragmentViewMvx.CloudUserData) {
        // All three text fields are cleared first, so an empty value in the data leaves its field
        // blank instead of keeping older text.
        chimeSettingsBinding.settingsDisplayNameView.clear()
        chimeSettingsBinding.settingsCloudUsernameView.clear()
        chimeSettingsBinding.settingsCloudIdView.clear()
        chimeSettingsBinding.joinAsMuted.isChecked = data.isJoinAsMuted
        if (data.cloudUserName.isNotEmpty()) {
            chimeSettingsBinding.settingsCloudUsernameView.setText(data.cloudUserName)
        }
        if (data.cloudUserId.isNotEmpty()) {
            chimeSettingsBinding.settingsCloudIdView.setText(data.cloudUserId)
        }
        if (data.userDisplayName.isNotEmpty()) {
            chimeSettingsBinding.settingsDisplayNameView.setText(data.userDisplayName)
        }
    }

    /**
     * Returns the current field contents and the calendar last passed to setCalendarSelected,
     * which is null until one has been chosen.
     */
    override fun getSelectedData() = ChimeSettingsFragmentViewMvx.CloudUserData(
        chimeSettingsBinding.settingsCloudUsernameView.getText(), chimeSettingsBinding.settingsCloudIdView.getText(),
        chimeSettingsBinding.settingsDisplayNameView.getText(), selectedCalendar, chimeSettingsBinding.joinAsMuted.isChecked
    )

    override fun setCalendarSelected(calendar: ChimeCalendar) {
        this.selectedCalendar = calendar
        chimeSettingsBinding.settingsCalendarSelectView.setText(calendar.name)
    }

    override fun updateCalendarSelectDisplay(enable: Boolean, pending: Boolean) {
        // Example: enable false with pending true gives a half-transparent selector with no tap
        // listener, its icon hidden and the progress indicator shown.
        chimeSettingsBinding.settingsCalendarSelectView.alpha = if (enable) 1F else 0.5F
        // Removing the listener when disabled means selector taps never reach onTextClicked.
        chimeSettingsBinding.settingsCalendarSelectView.setListener(if (enable) this else null)
        chimeSettingsBinding.settingsCalendarSelectView.showIconView(!pending)
        chimeSettingsBinding.settingsCalendarSelectViewProgress.visibility = if (pending) View.VISIBLE else View.GONE
    }

    override fun showCalendarsToSingIn(calendars: Collection<ChimeSettingsFragmentViewMvx.CalendarSingInData>) {
        calendarsSignInAdapter.refreshData(calendars)
    }

    override fun showLoadingData(loading: Boolean) {
        // The progress indicator and the settings fields are always shown one at a time: loading
        // shows only the indicator, and otherwise only the fields.
        chimeSettingsBinding.settingsInitProgress.visibility = if (loading) View.VISIBLE else View.GONE
        chimeSettingsBinding.settingsFieldsLayout.visibility = if (loading) View.GONE else View.VISIBLE
    }
}
