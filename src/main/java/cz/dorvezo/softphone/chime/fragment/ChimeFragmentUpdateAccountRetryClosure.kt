/*
 * Retries an account update with the version from a freshly delivered account, or shows a long
 * save-error toast when the status is unsuccessful.
 */
package cz.dorvezo.softphone.chime.fragment

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.util.ToastUtil

/**
 * On success repeats the account update from the returned account version,
 * otherwise shows a save error toast.
 */
internal class ChimeFragmentUpdateAccountRetryClosure(
    private val fragment: ChimeFragment,
    private val accountId: String,
    private val fieldChanges: Array<FieldChange>,
    private val callback: (Boolean, ChimeAccount) -> Unit,
) : (ChimeAccount, StatusInfo) -> Unit {
    override fun invoke(account: ChimeAccount, info: StatusInfo) {
        if (info.success) {
            // Keeps the same id, field changes and callback, swapping in only the delivered
            // account's version, and hands failures to the fragment's updateAccountError.
            fragment.updateAccount(
                accountId,
                account.version,
                fieldChanges,
                callback,
                fragment.updateAccountError
            )
        } else {
            ToastUtil.longToast(R.string.chime_settings_save_error_text)
        }
    }
}
