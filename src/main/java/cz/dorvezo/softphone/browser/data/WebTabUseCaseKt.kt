/*
 * Builds a localized error message for a tab kind, for a lost connection, an untrusted certificate
 * or any other failure. Each of the three extension functions picks a per-tab template and formats
 * it with that tab's own name string, so the tab name is localized too. The when blocks cover
 * every WebTabUseCase constant with no else branch, so adding a constant stops compilation until
 * all three functions handle it.
 */
@file:JvmName("WebTabUseCaseKt")

package cz.dorvezo.softphone.browser.data

import android.content.Context

import cz.dorvezo.gui.softphone.R

/**
 * Example: History first resolves tab_history, then passes it as the format argument of
 * browser_error_no_connection_tab_history. If a template has no placeholder, the extra argument is
 * ignored and the name does not appear.
 */
fun WebTabUseCase.getNetworkErrorDescription(context: Context): String {
    return when (this) {
        WebTabUseCase.LinkupMessaging -> context.getString(R.string.browser_error_no_connection_tab_linkup_messaging, context.getString(R.string.tab_linkup_messaging))
        WebTabUseCase.TogetherConference -> context.getString(R.string.browser_error_no_connection_tab_conferencing, context.getString(R.string.tab_conferencing))
        WebTabUseCase.Browser -> context.getString(R.string.browser_error_no_connection_tab_browser, context.getString(R.string.tab_browser))
        WebTabUseCase.QuickDial -> context.getString(R.string.browser_error_no_connection_tab_quick_dial, context.getString(R.string.tab_quick_dial))
        WebTabUseCase.History -> context.getString(R.string.browser_error_no_connection_tab_history, context.getString(R.string.tab_history))
        WebTabUseCase.Contacts -> context.getString(R.string.browser_error_no_connection_tab_contacts, context.getString(R.string.tab_contacts))
    }
}

/**
 * Same pattern with the certificate_not_trusted templates; it takes no SslErrorHandler, so it only
 * builds text and does not affect how the certificate error is handled.
 */
fun WebTabUseCase.getSslErrorDescription(context: Context): String {
    return when (this) {
        WebTabUseCase.LinkupMessaging -> context.getString(R.string.browser_error_certificate_not_trusted_tab_linkup_messaging, context.getString(R.string.tab_linkup_messaging))
        WebTabUseCase.TogetherConference -> context.getString(R.string.browser_error_certificate_not_trusted_tab_conferencing, context.getString(R.string.tab_conferencing))
        WebTabUseCase.Browser -> context.getString(R.string.browser_error_certificate_not_trusted_tab_browser, context.getString(R.string.tab_browser))
        WebTabUseCase.QuickDial -> context.getString(R.string.browser_error_certificate_not_trusted_tab_quick_dial, context.getString(R.string.tab_quick_dial))
        WebTabUseCase.History -> context.getString(R.string.browser_error_certificate_not_trusted_tab_history, context.getString(R.string.tab_history))
        WebTabUseCase.Contacts -> context.getString(R.string.browser_error_certificate_not_trusted_tab_contacts, context.getString(R.string.tab_contacts))
    }
}

/**
 * Same pattern with the browser_error_other templates and the same tab name strings.
 */
fun WebTabUseCase.getOtherErrorDescription(context: Context): String {
    return when (this) {
        WebTabUseCase.LinkupMessaging -> context.getString(R.string.browser_error_other_tab_linkup_messaging, context.getString(R.string.tab_linkup_messaging))
        WebTabUseCase.TogetherConference -> context.getString(R.string.browser_error_other_tab_conferencing, context.getString(R.string.tab_conferencing))
        WebTabUseCase.Browser -> context.getString(R.string.browser_error_other_tab_browser, context.getString(R.string.tab_browser))
        WebTabUseCase.QuickDial -> context.getString(R.string.browser_error_other_tab_quick_dial, context.getString(R.string.tab_quick_dial))
        WebTabUseCase.History -> context.getString(R.string.browser_error_other_tab_history, context.getString(R.string.tab_history))
        WebTabUseCase.Contacts -> context.getString(R.string.browser_error_other_tab_contacts, context.getString(R.string.tab_contacts))
    }
}
