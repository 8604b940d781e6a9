/*
 * Keeps the app's Telecom phone account in line with the call integration preference. create()
 * picks a no-op Disabled variant when no telecom service is available and WithTelecom otherwise.
 * In WithTelecom, trySync reads the preference through CallIntegrationMode and maps it to a
 * PhoneAccountMode. It hands that mode to changePhoneAccountMode, which checks permissions,
 * unregisters our accounts, registers the one for the new mode and verifies the result; trySync
 * logs any failure instead of throwing it. The current mode is never stored; it is read back from
 * the registered account handles each time.
 */
package cz.dorvezo.softphone.telecom;

import android.content.ComponentName;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.libsoftphone.telecom.TelecomLog;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.telecom.PhoneAccountService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

/**
 * This class is used to manage the system's PhoneAccounts for the softphone client.
 * @see PhoneAccountService
 */
public abstract class PhoneAccountServiceImpl extends ApplicationServices.ServiceImpl implements PhoneAccountService {
    private static final Log LOG = TelecomLog.createLog(PhoneAccountServiceImpl.class);

    /**
     * The telecom value itself is not used; only whether it is present decides the variant.
     */
    public static PhoneAccountServiceImpl create() {
        return TelecomUtil.getTelecomService().optional()
                .<PhoneAccountServiceImpl>map(telecom -> new WithTelecom())
                .orElse(new Disabled());
    }

    /**
     * Its methods do nothing or report false, so callers need no telecom checks of their own.
     */
    private static class Disabled extends PhoneAccountServiceImpl {

        @Override
        public void changePhoneAccountMode(PhoneAccountMode phoneAccountMode) {
        }

        @Override
        public boolean shouldUseSystemCallUI() {
            return false;
        }

        @Override
        public void trySync() {
        }
    }

    public static class WithTelecom extends PhoneAccountServiceImpl {

        @Override
        public void changePhoneAccountMode(PhoneAccountMode newMode) throws PhoneAccountException {
            PhoneAccountMode currentMode = getCurrentPhoneAccountMode();
            // Re-applying the same mode does nothing, so trySync can run repeatedly without
            // churning registrations.
            if (currentMode == newMode) {
                LOG.info("Ignoring request to change calling account. Already have identical in mode "
                        + currentMode.name());
                return;
            }
            LOG.info("Switching calling account from " + currentMode.name() + " to " + newMode.name());
            // Each phase wraps its failure in a message naming the phase (precondition,
            // transition, postcondition), with the original as cause. A permission failure leaves
            // existing accounts untouched; the later phases fail only after unregistering has
            // already run.
            try {
                assertHasPermissions(newMode);
            } catch (PhoneAccountException e) {
                throw new PhoneAccountException("Precondition checks failed", e);
            }
            TelecomUtil.unregisterAllCallingAccounts(this);
            try {
                assertNoAccountsActive();
                addCallingAccount(newMode);
            } catch (PhoneAccountException e) {
                throw new PhoneAccountException("Transition checks failed", e);
            }
            try {
                assertValidAccountRegistered(newMode);
            } catch (PhoneAccountException e) {
                throw new PhoneAccountException("Postcondition checks failed", e);
            }
            LOG.info("Successfully switched calling account to " + newMode.name());
        }

        /**
         * @see PhoneAccountService#shouldUseSystemCallUI()
         */
        @Override
        public boolean shouldUseSystemCallUI() {
            // A missing GUI context counts as BestEffort. So the system call UI is used only when
            // the preference is explicitly managed, READ_PHONE_STATE is granted and a
            // system-managed account is actually registered.
            return CallIntegrationMode.getCurrent().orElse(CallIntegrationMode.BestEffort)
                    == CallIntegrationMode.Managed
                    && hasCallStatePermission()
                    && TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent();
        }

        @Override
        public void trySync() {
            try {
                // This throws when no GUI context exists, which lands in the catch below and is
                // only logged.
                PhoneAccountMode newMode = CallIntegrationMode.getCurrent()
                        .orElseThrow(() -> new PhoneAccountException("Failed to get current call integration mode"))
                        .toPhoneAccountMode();
                LOG.debug("Trying to change calling account to " + newMode);
                changePhoneAccountMode(newMode);
            } catch (PhoneAccountException e) {
                // The stack trace, including the wrapped phase causes, is rendered into the log
                // message as text.
                final StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                LOG.error("Error while attempting account change " + stringWriter);
            }
        }

        private PhoneAccountMode getCurrentPhoneAccountMode() {
            // System-managed is checked first, so if both kinds were registered the result would
            // be SystemManaged.
            if (TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent()) {
                return PhoneAccountMode.SystemManaged;
            }
            if (TelecomUtil.findSelfManagedPhoneAccountHandle(this).isPresent()) {
                return PhoneAccountMode.SelfManaged;
            }
            return PhoneAccountMode.None;
        }

        private void addCallingAccount(PhoneAccountMode phoneAccountMode) {
            if (phoneAccountMode == PhoneAccountMode.None) {
                return;
            }
            // The ConnectionService component handles the calls. The flag is true only for
            // SelfManaged, so SystemManaged registers with false.
            TelecomUtil.registerCallingAccount(
                    new ComponentName(this, ConnectionService.class),
                    phoneAccountMode == PhoneAccountMode.SelfManaged);
        }

        private boolean hasCallStatePermission() {
            return Permission.check("android.permission.READ_PHONE_STATE");
        }


        private void assertHasPermissions(PhoneAccountMode newMode) throws PhoneAccountException {
            // Switching to None only removes accounts and needs no permission.
            if (newMode == PhoneAccountMode.None) {
                return;
            }
            if (!hasCallStatePermission()) {
                throw new PhoneAccountException("Missing permission READ_PHONE_STATE");
            }
        }

        private void assertNoAccountsActive() throws PhoneAccountException {
            if (!TelecomUtil.getAllOurPhoneAccounts(this).isEmpty()) {
                throw new PhoneAccountException("Not all accounts removed");
            }
        }

        private void assertValidAccountRegistered(PhoneAccountMode newMode) throws PhoneAccountException {
            // For None this fails if any of our accounts remains. Otherwise the re-read mode must
            // equal the requested one; asking for SelfManaged but finding no handle reports "Got
            // None".
            if (newMode == PhoneAccountMode.None) {
                assertNoAccountsActive();
            }
            PhoneAccountMode currentMode = getCurrentPhoneAccountMode();
            if (currentMode != newMode) {
                throw new PhoneAccountException("Account for mode " + newMode.name() + " not registered. Got " + currentMode);
            }
        }
    }

    public enum CallIntegrationMode {
        Managed, BestEffort, Off;

        public static Optional<CallIntegrationMode> getCurrent() {
            // Empty when no GUI context exists; any stored string other than managed or bestEffort
            // maps to Off.
            return Optional.ofNullable(GuiContext.peekInstance()).map(guiContext -> {
                switch (guiContext.callIntegrationMode.get()) {
                    case "managed":
                        return Managed;
                    case "bestEffort":
                        return BestEffort;
                    default:
                        return Off;
                }
            });
        }

        /**
         * Managed maps to a SystemManaged account, BestEffort to SelfManaged and Off to no
         * account. The default branch can't be reached with the three current constants.
         */
        public PhoneAccountMode toPhoneAccountMode() {
            switch (this) {
                case Managed:
                    return PhoneAccountMode.SystemManaged;
                case BestEffort:
                    return PhoneAccountMode.SelfManaged;
                case Off:
                    return PhoneAccountMode.None;
                default:
                    throw new IllegalArgumentException(name());
            }
        }
    }
}
