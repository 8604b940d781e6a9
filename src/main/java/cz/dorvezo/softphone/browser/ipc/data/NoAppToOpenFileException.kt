package cz.dorvezo.softphone.browser.ipc.data

/**
 * No app on the device opens the file that the web app asked to open.
 */
class NoAppToOpenFileException(message: String) : Exception(message)
