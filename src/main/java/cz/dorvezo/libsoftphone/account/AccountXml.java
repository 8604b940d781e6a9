package cz.dorvezo.libsoftphone.account;

import cz.dorvezo.ali.Xml;

/**
 * An account's settings, as the SDK holds them: the {@code account} element of the provisioning,
 * one child element a setting.
 */
public class AccountXml implements AutoCloseable {
	/**
	 * This object owns the Xml: close closes it, so getXml's result is not to be used afterwards.
	 */
	private final Xml mXml;

	public AccountXml(Xml xml) {
		mXml = xml;
	}

	public Xml getXml() {
		return mXml;
	}

	/**
	 * @return the value of the setting, or "" when the account has none
	 */
	public String getString(String key) {
		final String value = mXml.getChildValue(key);
		return value == null ? "" : value;
	}

	/**
	 * @return the kind of account: its {@code type} setting, "sip" when it has none
	 */
	public String getTypeId() {
		final String type = getString("type");
		// An empty type counts as absent, so both give "sip".
		return type.isEmpty() ? "sip" : type;
	}

	@Override
	public void close() {
		mXml.close();
	}
}
