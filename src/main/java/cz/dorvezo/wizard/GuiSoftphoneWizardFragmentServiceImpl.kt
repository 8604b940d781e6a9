/*
 * Maps wizard step keys to fragments that are built on first use, and turns a stored preference
 * string into the ordered list of steps to show. buildFragmentCollection splits the preference
 * into keys and looks each one up in the factory map. It then forces each lazy value and drops
 * nulls, so a step can skip itself by returning null. Lazy values keep their first result, so
 * repeated calls reuse the same fragment instances and the same null decisions.
 */
package cz.dorvezo.wizard

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.Util
import cz.dorvezo.wizard.fragment.AlarmPermissionFragment
import cz.dorvezo.wizard.fragment.BluetoothPermissionFragment
import cz.dorvezo.wizard.fragment.CalendarPermissionFragment
import cz.dorvezo.wizard.fragment.CallRedirectionPermissionFragment
import cz.dorvezo.wizard.fragment.ContactsPermissionFragment
import cz.dorvezo.wizard.fragment.EulaFragmentBase
import cz.dorvezo.wizard.fragment.IgnoreBatteryOptimizationFragment
import cz.dorvezo.wizard.fragment.LocationPermissionFragment
import cz.dorvezo.wizard.fragment.MicrophonePermissionFragment
import cz.dorvezo.wizard.fragment.NotificationPermissionFragment
import cz.dorvezo.wizard.fragment.OEMFragment
import cz.dorvezo.wizard.fragment.PhonePermissionFragment
import cz.dorvezo.wizard.fragment.WizardFragment

open class GuiSoftphoneWizardFragmentServiceImpl : ApplicationServices.ServiceImpl(), WizardFragmentService {
    /**
     * Keys not found here are silently ignored, so the preference may name steps this class does
     * not register.
     */
    private val mFragmentFactories: Map<String, Lazy<WizardFragment?>> = fragmentFactories {
        fragment("EULA") { newEulaFragmentInstance() }
        fragment("NotificationPermission") { NotificationPermissionFragment() }
        fragment("MicrophonePermission") { MicrophonePermissionFragment() }
        fragment("PhonePermission") { PhonePermissionFragment() }
        fragment("ContactsPermission") { ContactsPermissionFragment() }
        fragment("CalendarPermission") { CalendarPermissionFragment() }
        fragment("AlarmPermission") { AlarmPermissionFragment() }
        fragment("LocationPermission") { LocationPermissionFragment() }
        fragment("BluetoothPermission") { BluetoothPermissionFragment() }
        fragment("IgnoreBatteryOptimization") { IgnoreBatteryOptimizationFragment() }
        fragment("OEM") { OEMFragment() }
        fragment("FullScreenCalls") { FullScreenCallsFragment() }
        fragment("Migration") { MigrationFragment() }
        fragment("GooglePlaySupport") { GooglePlaySupportFragment() }
        fragment("DeviceType") { DeviceTypeFragment() }
        fragment("CallIntegration") { CallIntegrationFragment() }
        fragment("CallRedirectionPermission") {
            // The display check runs once, and its result (even null) stays cached for the life of
            // this service.
            if (CallRedirectionPermissionFragment.shouldDisplayCallRedirectionFragment()) CallRedirectionPermissionFragment() else null
        }
    }

    /**
     * Subclasses can override this; a null result removes the EULA step from the wizard.
     */
    protected open fun newEulaFragmentInstance(): EulaFragmentBase? {
        return if (Util.isWebViewAvailable(AndroidUtil.getContext())) {
            EulaFragmentBase()
        } else {
            null
        }
    }

    /**
     * Example: "EULA, OEM;EULA Foo" splits into EULA, OEM, EULA, Foo; distinct leaves EULA, OEM,
     * Foo, and Foo has no factory, so the result is the EULA and OEM fragments in preference
     * order.
     */
    override fun buildFragmentCollection(): Collection<WizardFragment> {
        return Instance.preferences.initialWizardSteps.get()
            .split("\\W+".toRegex()).dropLastWhile { it.isEmpty() }
            .asSequence()
            .distinct()
            .mapNotNull { key: String -> mFragmentFactories[key] }
            .mapNotNull { it.value }
            .toList()
    }

    private fun fragmentFactories(scope: MutableMap<String, Lazy<WizardFragment?>>.() -> Unit): Map<String, Lazy<WizardFragment?>> =
        mutableMapOf<String, Lazy<WizardFragment?>>()
            .apply(scope)

    // Registers a fragment that is created only when first requested.
    private fun MutableMap<String, Lazy<WizardFragment?>>.fragment(key: String, factory: () -> WizardFragment?) {
        // put replaces any earlier entry, so a repeated key keeps only the last factory.
        put(key, lazy(factory))
    }
}
