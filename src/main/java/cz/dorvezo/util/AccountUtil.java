/*
 * Static helpers that answer per-account questions by reading typed properties from account
 * records found through AccountExt, plus a few global checks delegated to IncomingCallsMode,
 * GuiContext, SDK and NativeBridge. Lookups by id follow one pattern: find the account, read a
 * string or boolean property, and fall back to false, an empty set or a default string when the
 * account or property is absent. No state is kept here, so each answer is read fresh on every
 * call.
 */
package cz.dorvezo.util;

import android.text.TextUtils;
import android.util.Pair;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AccountUtil
{
    /**
     * Boolean account property keys, read through getBoolProp by the matching is...Enabled methods
     * below.
     */
    public static final String LINKUP_MESSAGING_ENABLED = "linkupMessagingEnabled";
    public static final String CONFERENCING_ENABLED = "conferencingEnabled";

    public static final String CHIME_CONFERENCING_LOGGING_ENABLED = "chimeConferencingServicesLogging";

    public static void deleteAllAccounts() {
        // Collecting the ids into a list first consumes the whole filtered stream before any
        // deleteAccount call changes the account set.
        AccountExt.filterAccounts(AccountExt.AccountFilter.All).map(info -> info.getId())
                .collect(Collectors.toList()).forEach(id -> Instance.Registration.deleteAccount(id));
    }

    public static Optional<String> getAccountName(String accountId) {
        // Prefers the custom "title" property and falls back to "username"; the result is empty
        // when the account is missing or has neither.
        return AccountExt.findAccount(accountId).flatMap(account -> {
            Optional<String> customTitle = account.getStringProp("title");
            if(customTitle.isPresent()) {
                return customTitle;
            }

            return account.getStringProp("username");
        });
    }

    public static boolean isAccountForwardingEnabled(String accountId) {
        // An unknown account id counts as forwarding disabled.
        return AccountExt.findAccount(accountId).map(AccountUtil::isAccountForwardingEnabled).orElse(false);
    }

    public static Set<String> getAccountForwardingEnabled(String accountId) {
        // For an unknown account a new empty set is returned, and the GuiContext forwarding values
        // are not consulted at all.
        return AccountExt.findAccount(accountId).map(AccountUtil::getAccountForwardingEnabled).orElseGet(HashSet::new);
    }

    public static boolean isAccountForwardingEnabled(AccountExt.AccountInfo account) {
        return !getAccountForwardingEnabled(account).isEmpty();
    }

    /**
     * Each pair holds an enabled-flag key and its number key; the flag name is kept only when the
     * number property is present and the flag reads true, with an absent flag counting as false.
     */
    public static Set<String> getAccountForwardingEnabled(AccountExt.AccountInfo account) {
            // Construct ordered collection of forwardings enabled and non-empty
            Stream<String> accountForwardings = Stream.of(
                    new Pair<>("forwardingEnabled", "forwardingNumber"),
                    new Pair<>("forwardingNoAnswerEnabled", "forwardingNoAnswerNumber"),
                    new Pair<>("forwardingBusyEnabled", "forwardingBusyNumber"))
                    .filter(value ->
                                    account.getStringProp(value.second).isPresent() &&
                                            account.getBoolProp(value.first).orElse(false))
                    .map(value -> value.first);

            // Global forwarding from GuiContext adds "forwardingEnabled" when its flag is on and
            // its number is non-empty; otherwise Stream.of gets null, which the filter drops.
            Stream<String> shownForwardings = Stream.of(GuiContext.instance().forwardingEnabled.get() &&
                    !TextUtils.isEmpty(GuiContext.instance().forwardingNumber.get()) ?
                    "forwardingEnabled" : null)
                    .filter(Objects::nonNull);

            // The set removes duplicates; for example, account busy forwarding with a busy number
            // plus global forwarding on gives {"forwardingBusyEnabled", "forwardingEnabled"}, and
            // "forwardingEnabled" appears once even when both sources supply it.
            Set<String> allForwardings = Stream.concat(accountForwardings, shownForwardings).collect(Collectors.toSet());

            return allForwardings;
    }

    public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
        return AccountExt.findAccount(accountId).flatMap(info -> info.getBoolProp("allowDiversionHeader")).orElse(false);
    }

    public static boolean isAutoAnswerEnabled(String accountId)
    {
        // False when the account is unknown or the property is absent.
        return AccountExt.findAccount(accountId).flatMap(account -> account.getBoolProp("appInitiatedAutoAnswerEnabled")).orElse(false);
    }

    @JNI
    public static AccountXml getAccountWithTemplateDefaults(String templateId) {
        // Passes the template id straight to the native bridge, which builds the account with that
        // template's defaults.
        return NativeBridge.accountWithTemplateDefaults(templateId);
    }

    public static boolean isAnyAccountKeepAwake()
    {
        return IncomingCallsMode.isAnyAccountKeepAwake();
    }

    public static boolean isAnyAccountPush()
    {
        return IncomingCallsMode.isAnyAccountPush();
    }

    public static boolean isIncomingCallsEnabled()
    {
        return IncomingCallsMode.isIncomingCallsEnabled();
    }

    public static String getEffectiveIncomingCallsMode(String accountId)
    {
        return IncomingCallsMode.getEffectiveIncomingCallsMode(accountId);
    }

    /**
     * @return true if any enabled account has the video codecs (videoCodecOrder and videoCodecOrder3G) set
     */
    public static boolean isAnyAccountVideoEnabled() {
        // Only enabled accounts are checked, and both codec properties must be present on the same
        // account; with no enabled accounts the result is false.
        return AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled)
                .anyMatch(account -> account.getStringProp("videoCodecOrder").isPresent()
                        && account.getStringProp("videoCodecOrder3G").isPresent());
    }

    public static boolean isAddNewAccountAllowed()
    {
        // Strict less-than: with maxAccounts 3, two existing accounts allow another, three do not.
        return Instance.Registration.getAccountCount() < GuiContext.instance().maxAccounts.get();
    }

    /**
     * Return saveAndNotifyCallsAnsweredElseWhere value or false if account is not found.
     *
     * This property determines, if we notify the user that some other device answered the
     * incoming call or not.
     */
    public static boolean isNotifyCallAnsweredElsewhereEnabled(String accountId)
    {
        return AccountExt.findAccountOrDefault(accountId)
                .flatMap(acc -> acc.getBoolProp("saveAndNotifyCallsAnsweredElseWhere")).orElse(false);
    }

    /**
     * Return chimeConferencingServicesLogging value or false if account is not found.
     */
    public static boolean isChimeConferencingLoggingEnabled(String accountId)
    {
        return AccountExt.findAccountOrDefault(accountId)
                .flatMap(acc -> acc.getBoolProp(CHIME_CONFERENCING_LOGGING_ENABLED)).orElse(false);
    }

    /**
     * Return conferencingEnabled value or false if account is not found.
     */
    public static boolean isConferencingEnabled(String accountId)
    {
        return AccountExt.findAccountOrDefault(accountId)
                .flatMap(acc -> acc.getBoolProp(CONFERENCING_ENABLED)).orElse(false);
    }

    /**
     * Return linkupMessagingEnabled value or false if account is not found.
     * @return true if linkup messaging should be used
     */
    public static boolean isLinkupMessagingEnabled(String accountId)
    {
        return AccountExt.findAccountOrDefault(accountId)
                .flatMap(acc -> acc.getBoolProp(LINKUP_MESSAGING_ENABLED)).orElse(false);
    }

    /**
     * Return the current state of multiple account mode.
     */
    public static boolean isMultipleAccountEnabled()
    {
        // Reads the SDK-wide flag directly; no account is looked at.
        return SDK.multipleAccountsEnabled;
    }

    public static String getMessagePreviewMode(String accountId) {
        // "sender" and "none" pass through unchanged; any other value, such as "partial", becomes
        // "full", and so does an absent property or unknown account.
        return AccountExt.findAccount(accountId).flatMap(info -> info.getStringProp("messagePreview")).map(
                mode -> {
                    switch (mode) {
                        case "sender":
                            return "sender";
                        case "none":
                            return "none";
                        case "full":
                        default:
                            return "full";
                    }
                }).orElse("full");
    }
}
