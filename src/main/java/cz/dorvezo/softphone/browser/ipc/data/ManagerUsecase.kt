package cz.dorvezo.softphone.browser.ipc.data

import cz.dorvezo.ali.JNI

/**
 * What the web app of a web view is for; the native IPC mediator serves each its own way.
 */
@JNI
enum class ManagerUsecase {
    Conferencing,
    Messaging,
    General
}
