package cz.dorvezo.ext

import android.content.res.Resources

/**
 * @return the identifier of the resource, or null when there is none of the name
 */
fun Resources.tryGetIdentifier(name: String, defType: String, defPackage: String): Int? =
    getIdentifier(name, defType, defPackage).takeIf { it != 0 }
