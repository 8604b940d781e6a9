package cz.dorvezo.softphone.font

import android.graphics.Typeface
import android.util.TypedValue
import androidx.core.content.res.ResourcesCompat
import cz.dorvezo.font.FontService
import cz.dorvezo.startup.ApplicationServices

/**
 * Takes the default font from the app theme's `android:fontFamily`: a font resource or a
 * system family name; the system's default typeface when the theme names none.
 */
class FontServiceImpl : ApplicationServices.ServiceImpl(), FontService {

    override val defaultFont: Typeface by lazy {
        val value = TypedValue()
        when {
            !theme.resolveAttribute(android.R.attr.fontFamily, value, true) -> Typeface.DEFAULT
            // A font resource resolves to a string with its resource id set. A bare family name
            // such as "sans-serif" has no id, so it goes to Typeface.create instead.
            value.type == TypedValue.TYPE_STRING && value.resourceId != 0 ->
                ResourcesCompat.getFont(this, value.resourceId) ?: Typeface.DEFAULT
            value.type == TypedValue.TYPE_STRING ->
                Typeface.create(value.string.toString(), Typeface.NORMAL)
            else -> Typeface.DEFAULT
        }
    }
}
