package cz.dorvezo.util

import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

/**
 * For a fragment that talks to its host through an interface: [parentInterface] is the nearest
 * parent fragment, or else the activity, that implements [parentType].
 */
interface WithParentInterfaceMixin<T : Any> {
    val parentType: KClass<T>

    val parentInterface: T?
        get() {
            // Anything that is not a Fragment has no parent interface.
            val fragment = this as? Fragment ?: return null
            // Parent fragments are searched from the nearest outward, and the activity only when
            // none matches. The result is null when nothing matches, for example after detaching.
            val host = generateSequence(fragment.parentFragment) { it.parentFragment }
                .firstOrNull { parentType.isInstance(it) }
                ?: fragment.activity?.takeIf { parentType.isInstance(it) }
            return host?.let { parentType.java.cast(it) }
        }
}
