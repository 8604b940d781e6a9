/*
 * Hands out loggers tagged "WebView", each scoped to the given class.
 */
package cz.dorvezo.browser

import cz.dorvezo.ali.Log

object WebViewLogProvider {
    private val LOG = Log("WebView")

    @JvmStatic
    fun createLog(clazz: Class<*>): Log = LOG.scopedFor(clazz)
}
