package cz.dorvezo.browser

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.browser.UrlCommandService.URLCommand
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import cz.dorvezo.util.ParsingUtil

open class GuiUrlCommandServiceImpl : ApplicationServices.ServiceImpl(), UrlCommandService {
    companion object {
        private val LOG = Log(GuiUrlCommandServiceImpl::class.java)
    }

    /**
     * Set only in acquireDependencies; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deeplinkService: DeeplinkService

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        deeplinkService = resolver.getService(DeeplinkService::class.java)
    }

    override fun tryHandleCommand(context: Context, urlCommand: URLCommand): Boolean {
        LOG.info("Got URL command $urlCommand")
        // Holds whether the command was handled, not an Intent; any action other than "settings"
        // gives false.
        val intent = when {
            "settings" == urlCommand.action -> {
                // The app must reach the Ready state before any settings page opens; if the
                // upgrade throws, the command is reported as unhandled.
                if (!tryUpgradeStartupLifecycleToReady()) return false
                when (urlCommand.params.size) {
                    0 -> openSettingsToPage("settings", R.string.settings)
                    1 -> when (urlCommand.params[0]) {
                        "prefs" -> openSettingsToPage("preferences", R.string.preferences)
                        "addons" -> openSettingsToPage("addons", R.string.addons)
                        else -> false
                    }
                    else -> false
                }
            }
            else -> false
        }

        return intent
    }

    override fun createIntentForCommand(command: URLCommand): Intent? {
        // With no registered Command scheme, no intent can be built.
        val scheme = deeplinkService.getAnySupportedScheme(SupportedScheme.Type.Command)
            ?: return null

        val deepLinkUrl = command.toUri().toString()
        // Encoding keeps the slashes, `?` and `&` of the nested URL from splitting the outer
        // query. With a scheme value of "foo", the result is `foo:?_cmd=<encoded app URL>`.
        val encodedUrl = Uri.encode(deepLinkUrl)
        val uri = Uri.parse("${scheme.value}:?_cmd=$encodedUrl")
        return deeplinkService.getDeeplinkIntent(uri)
    }

    override fun parseURLCommand(uri: Uri?): URLCommand? {
        val sanitizedUri = sanitizeCommandUri(uri) ?: return null

        // First try to get the command as `app://action/params...`
        val normalizedUri = forceAllPartsToBeInPath(sanitizedUri)
        LOG.debug("Trying to resolve URL %s", normalizedUri)
        getCommandFromAppLink(normalizedUri)?.let { return it }

        // If that failed, try to get the command from the `_cmd` query parameter
        val fallbackCommand = convertToHierarchicalUri(sanitizedUri).getQueryParameter("_cmd")
        fallbackCommand?.let {
            // The `_cmd` parameter holds a nested command URL
            val parsedFallbackUrl = Uri.parse(it)
            // The nested URL's result is returned as is, even when null; `_cmd` is not followed a
            // second time.
            return getCommandFromAppLink(forceAllPartsToBeInPath(parsedFallbackUrl))
        }

        LOG.warning("URL %s is not a valid command", uri)
        return null
    }

    private fun convertToHierarchicalUri(uri: Uri): Uri =
        if (uri.isHierarchical)
            uri
        else
            Uri.Builder()
                .scheme(uri.scheme)
                .path(uri.schemeSpecificPart)
                .encodedQuery(uri.encodedQuery)
                .encodedFragment(uri.encodedFragment)
                .build()

    /**
     * Takes `uri` and exposes all its parts, including the authority, as [Uri.getPathSegments].
     */
    private fun forceAllPartsToBeInPath(uri: Uri): Uri {
        val newUri = when {
            uri.isHierarchical -> {
                // Putting the authority in as the first path segment lets getCommandFromAppLink
                // read the action from pathSegments[0].
                val builder = Uri.Builder()
                    .scheme(uri.scheme)
                    .appendPath(uri.authority)

                uri.pathSegments.forEach {
                    builder.appendPath(it)
                }

                // Keep an extra slash in the path
                if (uri.path?.endsWith("/") == true) {
                    // An empty segment keeps the trailing slash, so buildCommandFromParts can see
                    // it in the path.
                    builder.appendPath("")
                }

                builder
                    .encodedQuery(uri.encodedQuery)
                    .encodedFragment(uri.encodedFragment)
                    .build()
            }
            uri.isOpaque -> {
                // The scheme-specific part becomes the path, so its slash-separated pieces are
                // exposed as segments.
                Uri.Builder()
                    .scheme(uri.scheme)
                    .path(uri.schemeSpecificPart)
                    .encodedQuery(uri.encodedQuery)
                    .encodedFragment(uri.encodedFragment)
                    .build()
            }
            else -> {
                LOG.warning("URL %s is not hierarchical nor opaque", uri)
                Uri.Builder()
                    .scheme(uri.scheme)
                    .path(uri.schemeSpecificPart)
                    .encodedQuery(uri.encodedQuery)
                    .encodedFragment(uri.encodedFragment)
                    .build()
            }
        }

        return newUri
    }

    /**
     * Tries to interpret the [Uri] as an app link. When a non-null result is returned,
     * the caller can assume that the URL was in the `app://action/params/...` format.
     */
    private fun getCommandFromAppLink(uri: Uri): URLCommand? = when {
        "app".equals(uri.scheme, ignoreCase = true) && uri.pathSegments.isNotEmpty() -> buildCommandFromParts(uri)
        else -> null
    }

    private fun buildCommandFromParts(uri: Uri): URLCommand {
        // The first path segment is the action, the rest are parameters.
        val action = uri.pathSegments[0]
        // The list is copied so an empty parameter can be appended below.
        val params = uri.pathSegments.subList(1, uri.pathSegments.size).toMutableList()

        // Keep an extra slash in the path
        if (uri.path?.endsWith("/") == true) {
            params.add("")
        }

        // Copy the query parameters into a map.
        val query = uri.queryParameterNames.associateWithTo(LinkedHashMap()) {
            // Each name comes from this URI's own query. For a repeated key only the first value
            // is kept, and LinkedHashMap preserves the query order.
            uri.getQueryParameter(it)!!
        }

        return URLCommand(action, params, query, uri.fragment)
    }

    private fun openSettingsToPage(formName: String, targetName: Int): Boolean {
        // The service itself is the context and not the caller's context. LABEL carries the string
        // resource id as a decimal string, not its text. NEW_TASK is required to start an activity
        // from a non-activity context.
        val intent = Intent(this, PreferencesActivity::class.java)
            .putExtra("FORM_NAME", formName)
            .putExtra("LABEL", targetName.toString())
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        return true
    }

    private fun sanitizeCommandUri(uri: Uri?): Uri? = when {
        uri == null -> null
        uri.scheme == null -> {
            LOG.warning("URL %s has no scheme", uri)
            null
        }
        uri.schemeSpecificPart == null -> {
            LOG.warning("URL %s has no scheme specific part", uri)
            null
        }
        // A port value of -1 means none is present, so any explicit port rejects the URL.
        uri.port != -1 -> {
            LOG.warning("URL %s has port ${uri.port}", uri)
            null
        }
        else -> ParsingUtil.convertToRFC2396(uri)
    }

    protected fun tryUpgradeStartupLifecycleToReady(): Boolean {
        // The result is true when tryLifecycleUpgrade returns without throwing; its return value
        // is ignored.
        kotlin.runCatching {
            Embryo.startupHandler.tryLifecycleUpgrade(
                StartupLifecycle.State.Ready,
                ComponentName(this, javaClass))
        }.onFailure {
            LOG.warning("Failed to start the app %s", it)
        }.onSuccess {
            // This is a non-local return from the inline lambda, which exits
            // tryUpgradeStartupLifecycleToReady.
            return true
        }
        return false
    }
}
