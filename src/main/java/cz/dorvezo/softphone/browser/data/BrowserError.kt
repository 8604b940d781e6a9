/*
 * Sealed set of browser failures: no internet, an SSL error carrying its possibly null handler, or
 * anything else.
 */
package cz.dorvezo.softphone.browser.data

import android.webkit.SslErrorHandler

sealed class BrowserError {
        object NoInternet: BrowserError()
        data class SSLError(val handler: SslErrorHandler?): BrowserError()
        object Other: BrowserError()
    }
