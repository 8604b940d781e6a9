/*
 * Builds a settings screen for a meeting account by wiring a view, a presenter and a calendar
 * picker dialog, with this fragment acting as listener for all three. After inflation it observes
 * the presenter's account and calendar state and pushes each update into the view. The picker gets
 * its calendars from the presenter through this fragment, and choosing one only marks it in the
 * view. When the fragment is destroyed, the view's current selections go through the presenter,
 * and any non-empty result is sent to the parent interface as an account update request. The
 * lateinit fields are set in onCreateView, so every later callback depends on it having run first.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.viewbinding.ViewBinding
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeSelectCalendraItemBinding
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsPresenter
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChimeSettingsFragment :
    HomeFragment(),
    ChimeSettingsPresenter.Listener,
    ChimeSettingsFragmentViewMvx.Listener,
    WithParentInterfaceMixin<MeetingActionInterface>,
    ListItemPickerDialog.DialogInterface<ChimeCalendar> {

    override val parentType = MeetingActionInterface::class
    /**
     * Scope bound to the main dispatcher, so calendar display work launched on it runs on the UI
     * thread.
     */
    private val mainDispatcher: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private lateinit var chimeSettingsFragmentPresenter: ChimeSettingsPresenter
    private lateinit var chimeSettingsFragmentViewMvx: ChimeSettingsFragmentViewMvx
    private lateinit var calendarSelectionPicker: ListItemPickerDialog<ChimeCalendar>


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Paired with onDeselected, which is called in onDestroy and goBack.
        onSelected()
        chimeSettingsFragmentViewMvx = ChimeSettingsFragmentViewMvxImpl(inflater, container).apply {
            registerListener(this@ChimeSettingsFragment)
        }
        chimeSettingsFragmentPresenter = ChimeSettingsPresenter(this).apply {
            registerListener(this@ChimeSettingsFragment)
        }
        calendarSelectionPicker = ListItemPickerDialog<ChimeCalendar>()
        calendarSelectionPicker.setTitle(AndroidUtil.getResources().getString(R.string.select_calendar))

        return chimeSettingsFragmentViewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loading state stays on until the first account value arrives, and updateAccountData
        // clears it.
        chimeSettingsFragmentViewMvx.showLoadingData(true)
        chimeSettingsFragmentPresenter.userAccount
            .observe(viewLifecycleOwner, ::updateAccountData)
        chimeSettingsFragmentPresenter.calendarsInfo
            .observe(viewLifecycleOwner, ::updateCalendarData)
    }

    override fun onDestroy() {
        super.onDestroy()
        onDeselected()
        // Runs after onDeselected and reads the presenter's last account value together with the
        // view's current selections.
        reportChanges()
    }

    private fun reportChanges() {
        // If no account has been loaded yet, there is nothing to update, so any selections are
        // dropped.
        val account = chimeSettingsFragmentPresenter.userAccount.value ?: return

        val selectedData = chimeSettingsFragmentViewMvx.getSelectedData()
        val processUserData = chimeSettingsFragmentPresenter.processUserData(selectedData)
        // An empty result means nothing changed, so no update request is sent.
        if (processUserData.isNotEmpty())
            // The account id and version are taken from the last observed value, not from the
            // view.
            parentInterface?.onAccountUpdateRequest(
                account.id,
                account.version,
                processUserData,
            )
    }

    private fun updateAccountData(account: ChimeAccount) {
        chimeSettingsFragmentViewMvx.showLoadingData(false)
        val displayUserData = ChimeSettingsFragmentViewMvx.CloudUserData(
            account.cloudUsername,
            account.id,
            account.displayName,
            null,
            account.joinAsMuted,
        )
        chimeSettingsFragmentViewMvx.displayUserData(displayUserData)
    }

    private fun updateCalendarData(calendarsInfo: CalendarsStateInfo) {
        mainDispatcher.launch {
            // The selection display is first set to false with the sync flag. It becomes true only
            // after the stored calendar has been restored, when every calendar is available.
            chimeSettingsFragmentViewMvx.updateCalendarSelectDisplay(false, calendarsInfo.isAnySync)
            if (calendarsInfo.isAllAvailable) {
                val mCalendar = chimeSettingsFragmentPresenter.getStoredCalendar()
                if (mCalendar != null) chimeSettingsFragmentViewMvx.setCalendarSelected(mCalendar)
                chimeSettingsFragmentViewMvx.updateCalendarSelectDisplay(true)
            }
            // If the picker already holds items, they are reloaded to match the new calendar
            // state. An empty picker instead asks for them itself through isNextPageAvailable.
            if (calendarSelectionPicker.hasItems()) onRequestNextPage()
            chimeSettingsFragmentViewMvx.showCalendarsToSingIn(chimeSettingsFragmentPresenter.calendarsToSignIn)
        }
    }

    /**
     * Loading is a single page: once the picker has any items, it stops requesting more.
     */
    override fun isNextPageAvailable() = !calendarSelectionPicker.hasItems()

    override fun onRequestNextPage() {
        // The presenter delivers calendars through a callback, and the picker's whole list is
        // replaced with the result.
        chimeSettingsFragmentPresenter.getUserCalendars {
            calendarSelectionPicker.refreshList(it)
        }
    }

    override fun getItemBinding(context: Context, parent: ViewGroup): ViewBinding =
        ChimeSelectCalendraItemBinding.inflate(LayoutInflater.from(context), parent, false)

    override fun onBindItemHolder(itemHolder: ListItemPickerDialog.ListItemPickerHolder, item: ChimeCalendar) {
        (itemHolder.itemBinding as? ChimeSelectCalendraItemBinding)?.run {
            calendarName.text = item.name
            calendarEmail.text = item.ownerAccount
        }
    }

    /**
     * Only the view is updated here. The choice reaches the account later, through reportChanges
     * on destroy.
     */
    override fun onItemSelected(item: ChimeCalendar) =
        chimeSettingsFragmentViewMvx.setCalendarSelected(item)

    override fun onCalendarSelectClicked() =
        calendarSelectionPicker.show(childFragmentManager, "ListItemPickerDialog")

    /**
     * A signed-in calendar type is signed out, and one that is not signed in is signed in.
     */
    override fun onCalendarSingInClicked(data: ChimeSettingsFragmentViewMvx.CalendarSingInData) =
        if (data.isSignedIn) chimeSettingsFragmentPresenter.signOutCalendar(data.calendarType)
        else if (!data.isSignedIn) chimeSettingsFragmentPresenter.signInCalendar(data.calendarType)
        else Unit

    /**
     * Deselects before asking the parent to cancel, matching the onSelected call made in
     * onCreateView.
     */
    private fun goBack() {
        onDeselected()
        parentInterface?.onCancelClicked()
    }

    /**
     * Pan mode keeps the window size and shifts the content so the focused field stays visible
     * above the keyboard.
     */
    override fun getSoftInputMode() =
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
}
