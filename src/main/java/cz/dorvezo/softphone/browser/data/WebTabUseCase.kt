/*
 * Lists the tab kinds that get their own error message texts.
 */
package cz.dorvezo.softphone.browser.data

enum class WebTabUseCase {
    LinkupMessaging,
    TogetherConference,
    Browser,
    QuickDial,
    History,
    Contacts
}
