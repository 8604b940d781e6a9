package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * A call: the handle of every call control of the SDK and, once it ends, an entry of the call
 * history.
 */
public class CallEvent extends Event {
	/** the call got through */
	public static final int RESULT_ANSWERED = 1;
	/** an incoming call nobody answered */
	public static final int RESULT_MISSED = 2;
	/** an incoming call turned down here */
	public static final int RESULT_REJECTED = 4;
	/** an outgoing call that didn't get through */
	public static final int RESULT_FAILED = 8;
	/** an incoming call taken elsewhere or forwarded */
	public static final int RESULT_ELSEWHERE = 16;

	Timestamp timeEstablished;
	long duration;
	StreamParty forwardedToParty;
	StreamParty transferredToParty;

	/**
	 * @return the first remote user, or null when there is none
	 */
	public RemoteUser getRemoteUser() {
		// Gives only the first remote user; see getRemoteUserCount for the rest.
		return remoteUsers.isEmpty() ? null : remoteUsers.get(0);
	}

	/**
	 * @return when the call got through, or null while it has not
	 */
	public Timestamp getTimeEstablished() {
		return timeEstablished;
	}

	/**
	 * @return how long the call lasted once through, in seconds
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @return the title of the call's account when the app has several accounts, else ""
	 */
	public String getAccountHint() {
		// With one account or none there is nothing to tell apart, so the hint stays empty.
		if (Instance.Registration.getAccountCount() < 2)
			return "";
		final String name = getAccountName();
		return name == null ? "" : name;
	}

	/**
	 * @return the title of the call's account, else its user name; null for an unknown account
	 */
	public String getAccountName() {
		// A null accountId, which setAccount takes for the default account, also gives null here.
		final AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
		if (account == null)
			return null;
		final String title = account.getString("title");
		// An empty title falls back to the user name.
		return title.isEmpty() ? account.getString("username") : title;
	}

	public boolean wasForwarded() {
		return forwardedToParty != null;
	}

	public StreamParty getForwardedToParty() {
		return forwardedToParty;
	}

	public boolean wasTransferred() {
		return transferredToParty != null;
	}

	public StreamParty getTransferredToParty() {
		return transferredToParty;
	}

	/**
	 * Points the call's recording at another file, e.g. after the file was moved.
	 */
	public void updateRecordingFilePath(String path) {
		// setAttribute alone changes only this object; the next line stores the change through the
		// engine.
		setAttribute("recording", path);
		Engine.events().update(this);
	}
}
