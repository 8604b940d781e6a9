/*
 * Holds the recipient, subject and body offered when sending SIP logs. create takes all three from
 * native code once provisioned, or only a recipient from an email troubleshooting action
 * otherwise, and returns null when neither applies.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.Embryo;

/**
 * Prefilled recipient, subject and body for sending SIP logs.
 */
public class SipLogPrefill {

	private final String mRecipient;
	private final String mSubject;
	private final String mBody;

	@JNI
	private SipLogPrefill(String recipient, String subject, String body) {
		mRecipient = recipient;
		mSubject = subject;
		mBody = body;
	}

	private SipLogPrefill(String recipient) {
		mRecipient = recipient;
		mSubject = null;
		mBody = null;
	}

	public String getRecipient() {
		return mRecipient;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getBody() {
		return mBody;
	}

	/**
	 * Returns null when provisioned but native data is unavailable, or when not provisioned and
	 * there is no email-mode troubleshooting action, so callers must handle null.
	 */
	public static SipLogPrefill create() {
		final ProvisioningService service = Embryo.getService(ProvisioningService.class);
		if (service.isProvisioned()) {
			return createFromProvisioning();
		} else {
			final TroubleshootingSetting troubleshootingSetting = service.getTroubleshootingSetting();
			if (troubleshootingSetting != null) {
				return createTroubleshootingSetting(troubleshootingSetting);
			}
		}

		return null;
	}

	private static SipLogPrefill createTroubleshootingSetting(final TroubleshootingSetting troubleshootingSetting) {
		final TroubleshootingSetting.Action defaultAction = troubleshootingSetting.getDefaultAction();
		if (defaultAction.getMode() == TroubleshootingSetting.ActionMode.Email) {
			// Only the recipient is known here; subject and body stay null.
			return new SipLogPrefill(defaultAction.getTarget());
		}

		return null;
	}

	private static SipLogPrefill createFromProvisioning() {
		try {
			// UnsatisfiedLinkError is caught because the native library may lack this function;
			// the result is then null.
			return getSipLogPrefillNative();
		} catch (UnsatisfiedLinkError e) {
			// native implementation is not available
		}
		return null;
	}

	@JNI
	private static SipLogPrefill getSipLogPrefillNative() {
		return NativeBridge.sipLogPrefill();
	}

	/**
	 * Fixed sample values, independent of provisioning.
	 */
	public static SipLogPrefill mock() {
		return new SipLogPrefill("chuck@example.com", "Chuck Norris wants to have a word",
				"Now listen here boy...");
	}

}
