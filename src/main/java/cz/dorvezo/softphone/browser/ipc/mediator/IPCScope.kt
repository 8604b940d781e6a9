package cz.dorvezo.softphone.browser.ipc.mediator

/**
 * The `window.<scope>` object under which the page finds the app's message channel
 * (see [IPCWebViewInterface]).
 */
enum class IPCScope {
    Dorvezo
}
