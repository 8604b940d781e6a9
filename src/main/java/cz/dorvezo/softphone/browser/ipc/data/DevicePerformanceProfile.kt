package cz.dorvezo.softphone.browser.ipc.data

import cz.dorvezo.ali.JNI

/**
 * How much the device can take, as the web app asks it (e.g. how many video streams to show).
 */
@JNI
enum class DevicePerformanceProfile {
    High,
    Mid
}
