/*
 * Fetches the user's account once at construction into a LiveData and exposes the calendar
 * provider's state. processUserData saves the chosen calendar's owner account under calendar_key
 * in private preferences and returns the account fields that changed. getStoredCalendar later
 * looks that key up through the provider. Calendar listing, sign-in and sign-out go straight to
 * the provider created for the lifecycle owner.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProvider
import cz.dorvezo.softphone.chime.calendar.ChimeCalendarProviders
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CalendarSingInData
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx.CloudUserData

/**
 * The conferencing settings: the account (display name, joining muted) on the backend, and the
 * calendar to schedule into, kept on the device.
 */
class ChimeSettingsPresenter(owner: LifecycleOwner) :
    BaseObservablePresenterMvx<ChimeSettingsPresenter.Listener>(owner) {
    interface Listener

    private val account = MutableLiveData<ChimeAccount>()
    private val calendarProvider: ChimeCalendarProvider = ChimeCalendarProviders.createProviderInterface(owner)
    /**
     * A private preferences file in the application context, so the chosen calendar outlives this
     * presenter.
     */
    private val preferences = AndroidUtil.getApplicationContext().getSharedPreferences("calendar", Context.MODE_PRIVATE)

    val userAccount: LiveData<ChimeAccount>
        get() = account

    val calendarsInfo: LiveData<CalendarsStateInfo>
        get() = calendarProvider.calendarsInfo

    /** The calendar providers the user can sign in to or out of. */
    val calendarsToSignIn: Collection<CalendarSingInData>
        get() = listOf(CalendarType.GOOGLE, CalendarType.OFFICE_365).map {
            // Rebuilt on every read, so it reflects sign-ins made since the last access; only the
            // two types listed are offered.
            CalendarSingInData(it, calendarProvider.isSignedIn(it))
        }

    init {
        // A failed fetch leaves the account unset, and processUserData then reports no changes.
        ChimeMeetingHandler.getInstance().getAccount(true) { chimeAccount, info ->
            if (info.success) account.value = chimeAccount
        }
    }

    /**
     * Keeps the calendar chosen and tells what changed in the account: display name and joining muted.
     */
    fun processUserData(data: CloudUserData): List<FieldChange> {
        // Saved before the account check, so the calendar choice is kept even when the account has
        // not loaded; a null calendar or owner leaves the earlier choice.
        data.calendar?.ownerAccount?.let { preferences.edit { putString("calendar_key", it) } }
        val current = account.value ?: return emptyList()
        val changes = mutableListOf<FieldChange>()
        // An empty name is never sent, so clearing the field keeps the old display name.
        if (data.userDisplayName.isNotEmpty() && data.userDisplayName != current.displayName) {
            changes.add(FieldChange("displayName", Json(data.userDisplayName)))
        }
        if (data.isJoinAsMuted != current.joinAsMuted) {
            changes.add(FieldChange("joinAsMuted", Json(data.isJoinAsMuted)))
        }
        return changes
    }

    /** The calendar chosen before, if it is still there. */
    suspend fun getStoredCalendar(): ChimeCalendar? =
        preferences.getString("calendar_key", null)?.let { calendarProvider.findCalendar(it) }

    fun getUserCalendars(callback: (List<ChimeCalendar>) -> Unit) = calendarProvider.getUserCalendars(callback)

    fun signInCalendar(type: CalendarType) = calendarProvider.signInCalendar(type)

    fun signOutCalendar(type: CalendarType) = calendarProvider.signOutCalendar(type)
}
