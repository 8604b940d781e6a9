package cz.dorvezo.cloudsoftphone.whitelabel.schema.data

/**
 * A value that can be written as an Android resource value.
 */
interface AndroidTransformable {
    /**
     * The text as it would appear in a resource file, e.g. a dimension with its unit suffix.
     */
    fun toAndroidValue(): String
}
