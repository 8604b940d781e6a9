package cz.dorvezo.wizard

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import cz.dorvezo.wizard.fragment.WizardFragment

/**
 * Makes the pages of the welcome wizard, in order.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface WizardFragmentService : ApplicationServices.Service {
    /**
     * Order matters: the wizard follows the collection's iteration order.
     */
    fun buildFragmentCollection(): Collection<WizardFragment>
}
