package cz.dorvezo.font

import android.graphics.Typeface
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The typeface that the app's texts are shown in.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface FontService : ApplicationServices.Service {
    /**
     * Non-null, so an implementation must always supply a typeface.
     */
    val defaultFont: Typeface
}
