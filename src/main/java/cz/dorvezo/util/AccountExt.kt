/*
 * Wraps Instance.Registration's index-based account API in Streams and Optionals of AccountInfo,
 * each holding an account's AccountXml, id, enabled state and default flag as read when it was
 * built. filterAccounts picks the index source by AccountFilter; the property filters then test
 * string values from the XML, and a missing or empty value never matches. AccountInfo objects are
 * created only as a stream is consumed, and closing one closes its AccountXml.
 */
package cz.dorvezo.util

import android.text.TextUtils
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import java.util.Optional
import java.util.function.Predicate
import java.util.stream.IntStream
import java.util.stream.Stream

object AccountExt {
	@JvmStatic
	fun filterAccountsWithDisabledBoolProp(filter: AccountFilter, key: String): Stream<AccountInfo> {
		// Keeps accounts whose value is set and not "1": "0" gives Optional(false), negated to
		// true and kept; an empty value gives Optional.empty, so orElse(false) drops the account.
		return filterAccounts(filter) { l ->
			l
					.getBoolProp(key).map { v -> !v }.orElse(false)
		}
	}

	@JvmStatic
	fun filterAccountsWithEnabledBoolProp(filter: AccountFilter, key: String): Stream<AccountInfo> {
		// Only the exact value "1" matches; any other value or an unset one is dropped.
		return filterAccounts(filter) { l ->
			l
					.getBoolProp(key).orElse(false)
		}
	}

	@JvmStatic
	fun filterAccountsByStringProp(filter: AccountFilter, key: String, predicate: Predicate<String>): Stream<AccountInfo> {
		// The predicate only ever sees non-empty values.
		return filterAccounts(filter) { l ->
			l
					.getStringProp(key).map { v -> predicate.test(v) }.orElse(false)
		}
	}

	@JvmStatic
	fun filterAccounts(filter: AccountFilter, predicate: Predicate<AccountInfo>): Stream<AccountInfo> {
		return filterAccounts(filter).filter(predicate)
	}

	@JvmStatic
	fun filterAccounts(filter: AccountFilter): Stream<AccountInfo> {
		return when (filter) {
			AccountFilter.Enabled -> enabledAccounts
			AccountFilter.Disabled -> disabledAccounts
			AccountFilter.All -> allAccounts
		}
	}

	@JvmStatic
	fun findAccount(accountId: String?): Optional<AccountInfo> {
		// Null or empty ids return empty without asking the registration.
		if (TextUtils.isEmpty(accountId)) {
			return Optional.empty()
		}
		val index = Instance.Registration.getAccountIndex(accountId)
		// A negative index means no account has this id.
		return if (index < 0) {
			Optional.empty()
		} else Optional.of(getAccountByIndex(index))
	}

	@JvmStatic
	fun findDefaultAccount(): Optional<AccountInfo> {
		val defaultAccountIndex = Instance.Registration.getDefaultAccountIndex()
		// -1 marks that no default account is set.
		return if (defaultAccountIndex == -1) {
			Optional.empty()
		} else Optional.of(getAccountByIndex(defaultAccountIndex))
	}

	@JvmStatic
	fun findAccountOrDefault(accountId: String?): Optional<AccountInfo> {
		// Only a null or empty id falls back to the default; a non-empty unknown id gives empty.
		return if (TextUtils.isEmpty(accountId)) findDefaultAccount() else findAccount(accountId)
	}

	/**
	 * Each read builds a new single-use stream over the current account count.
	 */
	private val allAccounts: Stream<AccountInfo>
		get() = IntStream.range(0, Instance.Registration.getAccountCount()).mapToObj { index: Int -> getAccountByIndex(index) }
	private val enabledAccounts: Stream<AccountInfo>
		get() = IntStream.of(*Instance.Registration.getEnabledAccountIndexes()).mapToObj { index: Int -> getAccountByIndex(index) }
	private val disabledAccounts: Stream<AccountInfo>
		get() = IntStream.of(*Instance.Registration.getDisabledAccountIndexes()).mapToObj { index: Int -> getAccountByIndex(index) }

	private fun getAccountStateByIndex(index: Int): AccountState {
		return when {
			Instance.Registration.isAccountEnabled(index) -> {
				AccountState.Enabled
			}
			else -> {
				AccountState.Disabled
			}
		}
	}

	private fun isAccountDefault(index: Int): Boolean {
		return index == Instance.Registration.getDefaultAccountIndex()
	}

	/**
	 * The returned AccountInfo holds the AccountXml from getAccount; calling close() on it closes
	 * that XML.
	 */
	private fun getAccountByIndex(index: Int): AccountInfo {
		return AccountInfo(
				Instance.Registration.getAccount(index),
				Instance.Registration.getAccountId(index),
				getAccountStateByIndex(index),
				isAccountDefault(index)
		)
	}

	enum class AccountState {
		Enabled, Disabled;

		val isEnabled: Boolean
			get() = this == Enabled
		val isDisabled: Boolean
			get() = this == Disabled
	}

	enum class AccountFilter {
		Enabled, Disabled, All
	}

	data class AccountInfo(
			val accountXml: AccountXml,
			val id: String,
			val accountState: AccountState,
			val isDefault: Boolean
	) : AutoCloseable {

		override fun close() {
			accountXml.close()
		}

		fun getStringProp(key: String): Optional<String> {
			val value: String = accountXml.getString(key)
			return if (TextUtils.isEmpty(value)) {
				Optional.empty()
			} else Optional.of(value)
		}

		/**
		 * Only "1" parses as true; any other non-empty value, such as "true", gives
		 * Optional(false).
		 */
		fun getBoolProp(key: String): Optional<Boolean> {
			val value: String = accountXml.getString(key)
			return if (TextUtils.isEmpty(value)) {
				Optional.empty()
			} else Optional.of(TextUtils.equals("1", value))
		}
	}
}
