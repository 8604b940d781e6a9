/*
 * Holds an RGBA color as four integer channels and converts it to and from hex strings that start
 * with "#". toAndroidValue puts alpha first, while toHexString and fromHexString both put alpha
 * last, so toHexString output parses back to an equal color and toAndroidValue output does not.
 */
package cz.dorvezo.cloudsoftphone.whitelabel.schema.data

/**
 * Android color value
 */
data class AndroidColor(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int = 255,
) : AndroidTransformable {

    /**
     * Lowercase #AARRGGBB, e.g. red 255, green 0, blue 128, alpha 255 gives "#ffff0080".
     */
    override fun toAndroidValue(): String {
        return "#${
            alpha.toString(16).padStart(2, '0')
        }${
            red.toString(16).padStart(2, '0')
        }${
            green.toString(16).padStart(2, '0')
        }${
            blue.toString(16).padStart(2, '0')
        }"
    }

    /**
     * The same channels in #RRGGBBAA order, so that color gives "#ff0080ff".
     */
    fun toHexString(): String {
        return "#${
            red.toString(16).padStart(2, '0')
        }${
            green.toString(16).padStart(2, '0')
        }${
            blue.toString(16).padStart(2, '0')
        }${
            alpha.toString(16).padStart(2, '0')
        }"
    }

    companion object {
        @JvmStatic
        fun fromHexString(hex: String): AndroidColor {
            // Surrounding whitespace is ignored, but the leading "#" is required.
            val cleanHex = hex.trim()
            if (!cleanHex.startsWith("#")) {
                throw IllegalArgumentException("Invalid color format: $hex")
            }

            val value = cleanHex.substring(1)
            return when (value.length) {
                // Each single digit is widened by multiplying by 17, e.g. "f" gives 255 and "8"
                // gives 136; alpha stays at its default of 255.
                3 -> {
                    val r = value.substring(0, 1).toInt(16) * 17
                    val g = value.substring(1, 2).toInt(16) * 17
                    val b = value.substring(2, 3).toInt(16) * 17
                    AndroidColor(r, g, b)
                }

                4 -> {
                    val r = value.substring(0, 1).toInt(16) * 17
                    val g = value.substring(1, 2).toInt(16) * 17
                    val b = value.substring(2, 3).toInt(16) * 17
                    val a = value.substring(3, 4).toInt(16) * 17
                    AndroidColor(r, g, b, a)
                }

                6 -> {
                    val r = value.substring(0, 2).toInt(16)
                    val g = value.substring(2, 4).toInt(16)
                    val b = value.substring(4, 6).toInt(16)
                    AndroidColor(r, g, b)
                }

                // Alpha comes from the last pair, e.g. "#11223380" gives 17, 34, 51 and alpha 128;
                // a non-hex digit makes toInt throw NumberFormatException.
                8 -> {
                    val r = value.substring(0, 2).toInt(16)
                    val g = value.substring(2, 4).toInt(16)
                    val b = value.substring(4, 6).toInt(16)
                    val a = value.substring(6, 8).toInt(16)
                    AndroidColor(r, g, b, a)
                }

                else -> throw IllegalArgumentException("Invalid color format: $hex")
            }
        }
    }
}
