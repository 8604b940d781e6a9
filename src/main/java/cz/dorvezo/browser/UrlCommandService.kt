package cz.dorvezo.browser

import android.content.Context
import android.content.Intent
import android.net.Uri

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface UrlCommandService : ApplicationServices.Service {
    /**
     * This data class represents a command that can be executed on the browser side.
     */
    data class URLCommand(val action: String, val params: List<String>, val query: Map<String, String>, val fragment: String?) {
        /**
         * Applies this [URLCommand]'s [params], [query] and [fragment] to a given [baseline] URL.
         */
        fun mergeWithBaseline(baseline: Uri): Uri {
            // The baseline's scheme, authority, path and query are kept, and its fragment is
            // dropped. The command's query is appended after the baseline's.
            val builder = Uri.Builder()
                .scheme(baseline.scheme)
                .encodedAuthority(baseline.encodedAuthority)
                .path(baseline.path)
                .encodedQuery(baseline.encodedQuery)

            // Params go through a separate builder so they are split into segments the same way a
            // parsed URL would be. An empty last param turns into a trailing slash, and other
            // empty params vanish.
            val commandBuilder = Uri.Builder()
            for (param in params) {
                commandBuilder.appendPath(param)
            }
            for ((key, value) in query) {
                commandBuilder.appendQueryParameter(key, value)
            }
            commandBuilder.fragment(fragment)

            val command = commandBuilder.build()

            for (param in command.pathSegments) {
                builder.appendPath(param)
            }
            // Keep an extra slash in the path
            if (command.path?.endsWith("/") == true) {
                // pathSegments loses the trailing slash, so an empty segment adds it back.
                builder.appendPath("")
            }
            for (key in command.queryParameterNames) {
                builder.appendQueryParameter(key, command.getQueryParameter(key))
            }

            // A null command fragment leaves the result without one.
            if (command.fragment != null) {
                builder.fragment(command.fragment)
            }

            return builder.build()
        }

        /**
         * Converts this [URLCommand] to a URL using the `app://` scheme.
         */
        fun toUri(): Uri {
            val builder = Uri.Builder()
                .scheme("app")
                .authority("")
                .path(action)
            for (param in params) {
                builder.appendPath(param)
            }
            for ((key, value) in query) {
                builder.appendQueryParameter(key, value)
            }
            fragment?.let { builder.fragment(fragment) }
            return builder.build()
        }
    }

    /**
     * @param urlCommand The command that needs to be handled.
     * @return  true if the command was handled successfully, false otherwise.
     */
    fun tryHandleCommand(context: Context, urlCommand: URLCommand): Boolean

    /**
     * Creates an [Intent] that will execute the given [command] when sent to the application.
     *
     * @return The [Intent] that will execute the given [command].
     */
    fun createIntentForCommand(command: URLCommand): Intent?

    fun parseURLCommand(uri: Uri?): URLCommand?
}
