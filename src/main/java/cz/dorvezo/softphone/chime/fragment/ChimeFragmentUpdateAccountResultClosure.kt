package cz.dorvezo.softphone.chime.fragment

import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FailureReason
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * The answer to an account update: the [observer] hears how it ended, except when the account had
 * changed meanwhile, which [errorCallback] handles by fetching it again and retrying.
 */
internal class ChimeFragmentUpdateAccountResultClosure(
    private val errorCallback: (StatusInfo) -> Unit,
    private val observer: (Boolean, ChimeAccount) -> Unit,
) : (ChimeAccount, StatusInfo) -> Unit {
    override fun invoke(account: ChimeAccount, info: StatusInfo) {
        // Only a version conflict goes to the retry path. Any other failure, like a success,
        // reaches the observer with its success flag.
        if (!info.success && info.reason == FailureReason.VersionConflict) {
            errorCallback(info)
        } else {
            observer(info.success, account)
        }
    }
}
