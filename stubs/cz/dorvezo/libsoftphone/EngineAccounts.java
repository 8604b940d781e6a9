// Stands in for the native SIP engine (libsoftphone): the accounts and their registrations.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.network.Network;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of the provisioning XML: its {@code account} elements (or the root itself when it
 * is one), each with an {@code id} attribute and one child element a setting; an account with
 * {@code <disabled>1</disabled>} is not registered. The first enabled account is the default one.
 */
final class EngineAccounts {

	static final class Account {
		final String id;
		final Xml xml;
		RegistrationState state = RegistrationState.NotRegistered;
		Voicemail.Record voicemail;

		Account(String id, Xml xml) {
			this.id = id;
			this.xml = xml;
		}

		boolean isEnabled() {
			return !"1".equals(xml.getChildValue("disabled"));
		}
	}

	private final List<Account> mAccounts = new ArrayList<>();

	/**
	 * Takes the accounts of the provisioning XML and registers the enabled ones.
	 */
	void provision(Xml provisioning) {
		mAccounts.clear();
		if ("account".equals(provisioning.getName())) {
			add(provisioning);
		} else {
			for (Xml child : provisioning.getChildren())
				if ("account".equals(child.getName()))
					add(child);
		}
		Engine.log("Provisioned " + mAccounts.size() + " account(s)");
		registerAll();
	}

	private void add(Xml xml) {
		final String id = xml.getAttribute("id");
		mAccounts.add(new Account(id != null && !id.isEmpty() ? id : "account" + (mAccounts.size() + 1), xml));
	}

	/**
	 * Registers each enabled account: it goes Registering, then Registered once the registrar
	 * answers, which takes a network.
	 */
	void registerAll() {
		for (Account account : new ArrayList<>(mAccounts)) {
			if (!account.isEnabled()) {
				setState(account, RegistrationState.NotRegistered);
				continue;
			}
			if (account.state == RegistrationState.Registering)
				continue;
			setState(account, RegistrationState.Registering);
			Engine.post(() -> {
				if (mAccounts.contains(account) && account.state == RegistrationState.Registering)
					setState(account, Engine.network() == Network.None ? RegistrationState.NotRegistered : RegistrationState.Registered);
			});
		}
	}

	private void setState(Account account, RegistrationState state) {
		if (account.state == state)
			return;
		account.state = state;
		Engine.log("Account " + account.id + ": " + state);
		Engine.fire(listeners -> listeners.onRegistrationStateChanged(account.id, state));
	}

	/**
	 * The registrar refuses the account's registration: the user is told why.
	 */
	void refuse(String id, int code, String phrase) {
		final Account account = get(id);
		if (account == null)
			return;
		setState(account, RegistrationState.NotRegistered);
		final String title = account.xml.getChildValue("title");
		Engine.callGuiApp("showAlert", "Registration failed", (title != null ? title : id) + ": " + code + " " + phrase);
	}

	int count() {
		return mAccounts.size();
	}

	Account get(int index) {
		return index >= 0 && index < mAccounts.size() ? mAccounts.get(index) : null;
	}

	Account get(String id) {
		return get(indexOf(id));
	}

	int indexOf(String id) {
		for (int i = 0; i < mAccounts.size(); i++)
			if (mAccounts.get(i).id.equals(id))
				return i;
		return -1;
	}

	int defaultIndex() {
		for (int i = 0; i < mAccounts.size(); i++)
			if (mAccounts.get(i).isEnabled())
				return i;
		return -1;
	}

	int[] indexes(boolean enabled) {
		final List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < mAccounts.size(); i++)
			if (mAccounts.get(i).isEnabled() == enabled)
				indexes.add(i);
		return indexes.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * @return a copy of the account's settings, which the caller may close
	 */
	AccountXml xmlOf(Account account) {
		if (account == null)
			return null;
		try {
			return new AccountXml(Xml.parse(new ByteArrayInputStream(account.xml.toString().getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	RegistrationState stateOf(Account account) {
		return account == null ? RegistrationState.None : account.state;
	}

	void delete(String id) {
		final Account account = get(id);
		if (account == null)
			return;
		mAccounts.remove(account);
		Engine.fire(listeners -> listeners.onRegistrationStateChanged(id, RegistrationState.None));
	}

	/**
	 * Takes what the voicemail server reports of an account's mailbox.
	 */
	void setVoicemail(String id, Voicemail.Record record) {
		final Account account = get(id);
		if (account == null)
			return;
		account.voicemail = record;
		Engine.fire(listeners -> listeners.onRegistrationStateChanged(id, account.state));
	}
}
