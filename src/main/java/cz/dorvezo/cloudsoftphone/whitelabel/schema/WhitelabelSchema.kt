/*
 * Declares the whitelabel schema's resource descriptors as fields built through small private
 * factories, and exposes them as one list. allResourceDescriptors finds them by reflection on
 * first access and caches the result in _all, so a new @JvmField descriptor property is picked up
 * without further registration. The JVM returns declared fields in no particular order, so the
 * list order is not guaranteed.
 */
package cz.dorvezo.cloudsoftphone.whitelabel.schema

/**
 * Android resources that make up the Whitelabel Provider schema.
 */
object WhitelabelSchema {

    @JvmField
    val applicationName =
        string(name = "app_name", description = "Name of the application")

    /**
     * Deprecation does not exclude it: allResourceDescriptors selects fields by type only, so this
     * descriptor is still listed.
     */
    @Deprecated("Unused in master")
    @JvmField
    val crashlyticsAvailable =
        bool(name = "crashlyticsAvailable", description = "Whether Crashlytics is available")
    @JvmField
    val splashBackgroundColor =
        color("splash_background_color", "Background color of the splash screen")
    @JvmField
    val releaseSecret =
        string("release_secret", "Secret for release builds")

    @JvmField
    val googleMapKey =
        string("google_map_key", "Key for Google Maps API")

    @JvmField
    val viewSecurityDelegateSecureWhenObscured =
        bool("view_security_delegate_secure_when_obscured", "If we try to prevent tap jacking by setting secure flag on the window. This will block only fully obscured views.")

    @JvmField
    val viewSecurityDelegateSecureWhenPartiallyObscured =
        bool("view_security_delegate_secure_when_partially_obscured", "If we try to prevent tap jacking by setting secure flag on the window. This will block partially obscured views.")

    @JvmField
    val privacyPolicyLink =
        string("privacy_policy_link", "Link to the providers privacy policy")

    @JvmField
    val versionCodeOffset =
        integer("version_code_offset", "Offset that was added to the version code")

    /**
     * Cache for allResourceDescriptors; stays uninitialized until the first read.
     */
    private lateinit var _all: List<ResourceDescriptor>

    @JvmStatic
    val allResourceDescriptors: List<ResourceDescriptor>
        get() {
            if (!::_all.isInitialized) {
                // Each descriptor property carries @JvmField, which makes it a public static
                // field. Field.get can then read it without changing accessibility and ignores the
                // instance it is passed.
                _all = WhitelabelSchema::class.java.declaredFields
                    .filter {
                        // Keeps only fields whose type is a descriptor, which drops _all itself, a
                        // List, and the object's own instance field.
                        ResourceDescriptor::class.java.isAssignableFrom(it.type)
                    }
                    .map { it[WhitelabelSchema] as ResourceDescriptor }
            }
            return _all
        }

    private fun string(name: String, description: String) =
        ResourceDescriptor.AndroidResource.StringDescriptor(name, description)

    private fun bool(name: String, description: String) =
        ResourceDescriptor.AndroidResource.BooleanDescriptor(name, description)

    private fun color(name: String, description: String) =
        ResourceDescriptor.AndroidResource.ColorDescriptor(name, description)

    @Suppress("SameParameterValue")
    private fun dimen(name: String, description: String) =
        ResourceDescriptor.AndroidResource.DimensionDescriptor(name, description)

    private fun integer(name: String, description: String) =
        ResourceDescriptor.AndroidResource.IntegerDescriptor(name, description)
}
