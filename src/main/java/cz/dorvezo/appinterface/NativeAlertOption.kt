/*
 * Carries one alert option's name and native click callback, which Kotlin code outside the class
 * can read but not set.
 */
package cz.dorvezo.appinterface

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.callback.NativeCallback

class NativeAlertOption @JNI private constructor() {
    @field:JNI
    lateinit var name: String
        private set

    @field:JNI
    lateinit var onClick: NativeCallback
        private set
}
