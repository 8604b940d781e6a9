package cz.dorvezo.ali

/** A [Log] tagged with the class [T]. */
inline fun <reified T> Log(): Log = Log(T::class.java)
