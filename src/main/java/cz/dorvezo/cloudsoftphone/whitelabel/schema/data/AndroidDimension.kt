/*
 * Holds a whole number with a unit and writes it as an Android dimension string; for example, 16
 * with DP gives 16dp.
 */
package cz.dorvezo.cloudsoftphone.whitelabel.schema.data

/**
 * Android dimension value
 */
data class AndroidDimension(
    val value: Int,
    val unit: Unit,
) : AndroidTransformable {

    enum class Unit(val suffix: String) {
        PX("px"), DP("dp"), SP("sp"), PT("pt"), IN("in"), MM("mm")
    }

    override fun toAndroidValue(): String = "$value${unit.suffix}"
}
