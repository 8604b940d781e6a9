/*
 * Places outgoing GSM calls. create picks the telephony implementation only on API 23 and later
 * when the device reports GSM call capability; otherwise it picks one that hands every number to
 * the system dialer. The telephony path tries emergency handling first, then checks permissions
 * and telecom availability, and falls back to the system dialer when a check fails. It then
 * settles which phone account to use. After placing a call it may remember the number, so the next
 * redirection check-in for that exact URI returns true once; placeCall and
 * checkInIgnoreRedirection share that one pending field.
 */
package cz.dorvezo.libsoftphone.call;

import android.annotation.SuppressLint;
import android.app.role.RoleManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.SystemFeature;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.deviceHasGSMCallsCapability;
import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.getActiveSimPhoneAccountHandles;
import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.getTelecomService;
import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.handleEmergencyCall;
import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.isEmergencyNumber;
import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.referToSystemDialerApp;

public abstract class GSMCallsServiceImpl extends ServiceImpl<SDKServices.Service>
		implements GSMCallsService
{
	private static final Log LOG = new Log(GSMCallsServiceImpl.class);

	public static GSMCallsServiceImpl create()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceHasGSMCallsCapability()
				? new WithTelephony()
				: new Disabled();
	}

	/**
	 * Fallback used when telephony is unusable; it never places a call itself, so there is never a
	 * pending redirection to skip.
	 */
	private static class Disabled extends GSMCallsServiceImpl
	{
		@Override
		public void acquireDependencies(@NonNull ServiceResolver<SDKServices.Service> resolver) {}

		@Override
		public boolean checkInIgnoreRedirection(CallRedirectionService service,
				@NotNull Uri phoneNumberUri)
		{
			return false;
		}

		@Override
		public void placeCall(@NonNull GSMCall callInfo)
		{
			referToSystemDialerApp(callInfo.mUri);
			LOG.warning("GsmCallsService is disabled, using native dialer if possible : %s.",
					Build.DEVICE);
		}
	}

	public static class WithTelephony extends GSMCallsServiceImpl
	{
		/**
		 * URI of the last call placed with redirection to be ignored while a redirection role
		 * holder exists, or null. Only one is kept, and each placed call overwrites it.
		 */
		private Uri mRedirectionIgnorePending = null;

		@Override
		public void placeCall(@NonNull GSMCall callInfo)
		{
			// An emergency number goes to handleEmergencyCall first; the method stops only when
			// that returns true, and otherwise continues down the normal path.
			if (isEmergencyNumber(callInfo.mUri))
			{
				if (handleEmergencyCall(callInfo.mUri))
				{
					return;
				}
			}
			// CALL_PHONE and READ_PHONE_STATE must both be granted; if either is missing, the
			// number goes to the system dialer.
			if (!AndroidUtil.checkPermission(Permission.fromStrings("android.permission.CALL_PHONE",
					"android.permission.READ_PHONE_STATE")))
			{
				referToSystemDialerApp(callInfo.mUri);
				LOG.error("Can't dial gsm, number : %s , missing permissions.", callInfo.mUri);
				return;
			}

			SystemFeature.Telecom telecomService = getTelecomService();
			if (!telecomService.isAvailable())
			{
				referToSystemDialerApp(callInfo.mUri);
				LOG.error("Can't dial gsm, number : %s , system service not available.",
						callInfo.mUri);
				return;
			}

			// An account chosen by the caller skips the default-account and SIM lookup entirely.
			if (callInfo.mPhoneAccountHandle != null)
			{
				placeCallInternal(callInfo);
				return;
			}
			// A SecurityException from the telecom queries or from placing the call also ends in
			// the system dialer.
			try
			{
				//if phone account is not set and there is no
				//default outgoing account selected, we don't have
				//to bother with account selection - we want to use
				//whatever dialer handles the call normally
				PhoneAccountHandle defaultOutgoingAccount = telecomService.require()
						.getDefaultOutgoingPhoneAccount(
								callInfo.mUri.getScheme());
				if (defaultOutgoingAccount == null)
				{
					placeCallInternal(callInfo);
					return;
				}

				//If default outgoing account is selected, we should
				//refer to system dialer only if there are several (more
				//than one) active SIM accounts

				List<PhoneAccountHandle> accounts = getActiveSimPhoneAccountHandles()
						.orElse(
								new ArrayList<>());
				// A failed SIM lookup becomes an empty list, so it takes case 0. With exactly one
				// active SIM, the call is pinned to it; with two or more, the default branch lets
				// the system dialer decide.
				int size = accounts.size();
				switch (size)
				{
					case 0:
						LOG.warning(
								"No SIM accounts available detected refer to system dialer, " +
										"uri : %s",
								callInfo.mUri);
						referToSystemDialerApp(callInfo.mUri);
						break;
					case 1:
						// Rebuilds the call so it keeps the caller's redirection flag but carries
						// the single SIM account.
						GSMCall newInfo = new GSMCall.Builder(callInfo.mUri)
								.shouldIgnoreRedirection(callInfo.mIgnoreRedirection)
								.withAccount(accounts.get(0))
								.build();
						placeCallInternal(newInfo);
						break;
					default:
						LOG.info(
								"Several SIM accounts available" + " refer to system dialer, " +
										"uri : %s",
								callInfo.mUri);
						referToSystemDialerApp(callInfo.mUri);
				}

			} catch (SecurityException e)
			{
				LOG.error("Error while dialing gsm, uri : %s , error : %s", callInfo.mUri,
						e.getMessage());
				referToSystemDialerApp(callInfo.mUri);
			}
		}

		@Override
		public boolean checkInIgnoreRedirection(CallRedirectionService service,
				@NotNull Uri phoneNumberUri)
		{
			// A match clears the field, so only the first check-in after the call is skipped; when
			// nothing is pending, the null never equals the URI.
			if (Objects.equals(mRedirectionIgnorePending, phoneNumberUri))
			{
				mRedirectionIgnorePending = null;
				return true;
			}
			return false;
		}

		@Override
		public void acquireDependencies(@NonNull ServiceResolver<SDKServices.Service> resolver) {}

		/**
		 * With an account, the call goes through TelecomUtil.callWithAccount; without one, it goes
		 * to TelecomManager.placeCall with empty extras. Either way the pending URI is updated
		 * afterwards.
		 */
		private void placeCallInternal(GSMCall callInfo)
		{
			if (callInfo.mPhoneAccountHandle != null)
			{
				TelecomUtil.callWithAccount(this, callInfo.mUri,
						Objects.requireNonNull(callInfo.mPhoneAccountHandle));
			} else
			{
				// Every call site is inside placeCall after the CALL_PHONE check has passed, so
				// the permission is held when this runs.
				@SuppressLint("MissingPermission")
				Bundle bundle = new Bundle();
				getTelecomService().require().placeCall(callInfo.mUri, bundle);
			}
			// remember the URI so the redirection check-in for this call can be skipped
			boolean redirectionActive = callInfo.mIgnoreRedirection && isCallRedirectionActive();
			// The pending URI is set only when the caller asked to ignore redirection and some app
			// holds the redirection role; otherwise it is reset to null, dropping any earlier one.
			mRedirectionIgnorePending = redirectionActive ? callInfo.mUri : null;
		}

		private boolean isCallRedirectionActive()
		{
			boolean redirectionActive = false;
			// The call-redirection role exists only from Q (API 29), so earlier versions always
			// report false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				RoleManager roleManager = getSystemService(RoleManager.class);
				if (roleManager != null && roleManager.isRoleHeld(
						RoleManager.ROLE_CALL_REDIRECTION))
				{
					redirectionActive = true;
				}
			}
			return redirectionActive;
		}
	}
}
