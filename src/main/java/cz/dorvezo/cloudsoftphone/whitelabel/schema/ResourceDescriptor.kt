/*
 * Describes typed Android resources. Each descriptor has a name and a description.
 * AndroidResource<T> adds the type name used in references, the conversion of a value of type T to
 * resource text, and a reference builder. Each data class fixes T and its type name, so
 * toResourceValue accepts only the matching value type.
 */
package cz.dorvezo.cloudsoftphone.whitelabel.schema

import cz.dorvezo.cloudsoftphone.whitelabel.schema.data.AndroidColor
import cz.dorvezo.cloudsoftphone.whitelabel.schema.data.AndroidDimension

sealed interface ResourceDescriptor {

    val name: String

    val description: String

    sealed interface AndroidResource<T> : ResourceDescriptor {
        val androidTypeName: String

        fun toResourceValue(value: T): String

        fun toAndroidResourceName(packageName: String): String {
            return "@$packageName:$androidTypeName/$name"
        }

        data class StringDescriptor(
            override val name: String,
            override val description: String
        ) : AndroidResource<String> {
            override val androidTypeName: String = "string"
            override fun toResourceValue(value: String): String = value
        }

        data class BooleanDescriptor(
            override val name: String,
            override val description: String
        ) : AndroidResource<Boolean> {
            override val androidTypeName: String = "bool"
            /**
             * Android bool resources take the literals true and false.
             */
            override fun toResourceValue(value: Boolean) = if (value) "true" else "false"
        }

        data class ColorDescriptor(
            override val name: String,
            override val description: String
        ) : AndroidResource<AndroidColor> {
            override val androidTypeName: String = "color"
            /**
             * Formatting is left to the color value's own toAndroidValue; the dimension descriptor
             * below does the same with its value.
             */
            override fun toResourceValue(value: AndroidColor): String = value.toAndroidValue()
        }

        data class DimensionDescriptor(
            override val name: String,
            override val description: String
        ) : AndroidResource<AndroidDimension> {
            override val androidTypeName: String = "dimen"
            override fun toResourceValue(value: AndroidDimension): String = value.toAndroidValue()
        }

        data class IntegerDescriptor(
            override val name: String,
            override val description: String
        ) : AndroidResource<Int> {
            override val androidTypeName: String = "integer"
            override fun toResourceValue(value: Int): String = value.toString()
        }
    }
}
