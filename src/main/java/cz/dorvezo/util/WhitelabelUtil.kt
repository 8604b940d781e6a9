/*
 * Resolves whitelabel resource descriptors to values stored as Android resources, looking each one
 * up by name and type in the app's own package. getResValue converts the resource into the
 * descriptor's value type and returns the caller's fallback only on Resources.NotFoundException.
 * Dimension reads share one TypedValue under a lock. The schema's Android resource names are built
 * into a list on first request and reused after that.
 */
package cz.dorvezo.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.util.TypedValue.COMPLEX_UNIT_IN
import android.util.TypedValue.COMPLEX_UNIT_MM
import android.util.TypedValue.COMPLEX_UNIT_PT
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.util.TypedValue.TYPE_DIMENSION
import androidx.core.content.ContextCompat
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor.AndroidResource
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor.AndroidResource.BooleanDescriptor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor.AndroidResource.ColorDescriptor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor.AndroidResource.DimensionDescriptor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor.AndroidResource.IntegerDescriptor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.ResourceDescriptor.AndroidResource.StringDescriptor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema
import cz.dorvezo.cloudsoftphone.whitelabel.schema.data.AndroidColor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.data.AndroidDimension
import cz.dorvezo.cloudsoftphone.whitelabel.schema.data.AndroidDimension.Unit

object WhitelabelUtil {
    @JvmStatic
    fun <T> getResId(
        context: Context,
        resSchema: AndroidResource<T>,
    ): Int {
        // getIdentifier returns 0 when nothing matches, so the read in getResValue throws
        // NotFoundException and the fallback is used.
        return context.resources.getIdentifier(
            resSchema.name,
            resSchema.androidTypeName,
            context.packageName
        )
    }



    // TypedValue is a reusable, but not-threadsafe variable
    private val _sharedTypedValue = TypedValue()

    /**
     * Reads the value of the given whitelabel resource, or returns [fallback] if it isn't found.
     */
    @JvmStatic
    fun <T : Any> getResValue(
        context: Context,
        resSchema: AndroidResource<T>,
        fallback: T
    ) : T {
        try {
            val resId = getResId(context = context, resSchema = resSchema)

            // Each cast to T is unchecked and relies on the descriptor's type parameter matching
            // the value this branch produces.
            return when (resSchema) {
                is StringDescriptor -> context.getString(resId) as T
                is ColorDescriptor -> {
                    // Drop the alpha channel from the hex string
                    val colorString = "#" + Integer.toHexString(ContextCompat.getColor(context, resId) or 0xFF000000.toInt()).substring(2)
                    // The line above ORs in full alpha so toHexString always yields eight digits.
                    // For example, 0x00336699 becomes "ff336699", and then "#336699".
                    AndroidColor.fromHexString(colorString) as T
                }
                is BooleanDescriptor -> context.resources.getBoolean(resId) as T
                is IntegerDescriptor -> context.resources.getInteger(resId) as T
                is DimensionDescriptor -> {
                    // getValue writes into the shared TypedValue and the code reads it afterwards,
                    // so the lock keeps concurrent calls from overwriting each other's data.
                    synchronized(_sharedTypedValue) {
                        val typedValue = _sharedTypedValue
                        // Passing true resolves references, so a dimension aliasing another still
                        // reaches the type check.
                        context.resources.getValue(resId, typedValue, true)

                        // This IllegalStateException, like the unit one below, is not caught, so
                        // it reaches the caller instead of returning fallback.
                        if (typedValue.type != TYPE_DIMENSION) {
                            throw IllegalStateException("Dimension resource $resId is not a dimension")
                        }

                        val unit: Unit = when(typedValue.complexUnit) {
                            COMPLEX_UNIT_PX -> Unit.PX
                            COMPLEX_UNIT_DIP -> Unit.DP
                            COMPLEX_UNIT_SP -> Unit.SP
                            COMPLEX_UNIT_PT -> Unit.PT
                            COMPLEX_UNIT_IN -> Unit.IN
                            COMPLEX_UNIT_MM -> Unit.MM
                            else -> throw IllegalStateException("Unknown dimension unit ${typedValue.complexUnit}")
                        }

                        // toInt truncates the decoded float, so 1.5dp yields value 1 with unit DP.
                        AndroidDimension(
                            value = TypedValue.complexToFloat(typedValue.data).toInt(),
                            unit = unit,
                        ) as T
                    }
                }
            }
        } catch (e: Resources.NotFoundException) {
            // The resource wasn't found - we'll fall back to sane default
            return fallback
        }
    }

    /**
     * Holds the names after the first call; null until then.
     */
    private var _androidResourceNames: List<String>? = null

    @JvmStatic
    fun getAllAndroidResourceNames(): List<String> {
        if (_androidResourceNames == null) {
            // Keeps only the Android descriptors, in schema order, and maps each to its name.
            _androidResourceNames = WhitelabelSchema.allResourceDescriptors.filterIsInstance<AndroidResource<*>>().map { it.name }
        }
        return _androidResourceNames!!
    }
}
