package cz.dorvezo.softphone.call.util;

import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What the call screens ask of the calls, their conferences and their accounts' settings.
 */
public final class CallUtil {
    /** the audio codecs that carry wideband ("HD") voice */
    private static final String[] HD_AUDIO_CODECS = {"G722", "Opus"};

    private CallUtil() {
    }

    /**
     * @return whether the call's account may send video (it has video codecs)
     */
    public static boolean shouldShowVideoControls(CallEvent call) {
        // Only whether videoCodecOrder is present is tested, not its value.
        return AccountExt.findAccount(call.getAccountId()).flatMap(account -> account.getStringProp("videoCodecOrder")).isPresent();
    }

    /**
     * @return whether the account may transfer calls (setting {@code fullCallControl}, on unless set off)
     */
    public static boolean isFullCallControl(String accountId) {
        // An account that cannot be found also counts as allowed.
        return AccountExt.findAccount(accountId).flatMap(account -> account.getBoolProp("fullCallControl")).orElse(true);
    }

    /**
     * @return whether the account's calls may be joined into conferences (setting {@code allowConference}, on unless set off)
     */
    public static boolean isConferenceAllowed(String accountId) {
        return AccountExt.findAccount(accountId).flatMap(account -> account.getBoolProp("allowConference")).orElse(true);
    }

    /**
     * @return the conferences with calls in progress other than the call's
     */
    public static ArrayList<String> getAlternativeConferences(CallEvent call) {
        // When the call has no conference, nothing is excluded and every conference in progress is
        // returned.
        final String conference = Instance.Calls.Conferences.get(call);
        return nonTerminalConferences().filter(other -> !other.equals(conference))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * @return whether the call's account has a page about the caller (setting {@code crmInfoUrl})
     */
    public static boolean isCrmInfoAvailable(CallEvent call) {
        return getCrmInfoUri(call) != null;
    }

    /**
     * @return the account's page about the caller: its {@code crmInfoUrl} with {@code %number%} put in
     * for the other party's number; null when the account has none
     */
    @Nullable
    public static Uri getCrmInfoUri(CallEvent call) {
        final String url = AccountExt.findAccount(call.getAccountId()).flatMap(account -> account.getStringProp("crmInfoUrl")).orElse(null);
        // No page without a URL or without a remote user.
        if (TextUtils.isEmpty(url) || call.getRemoteUser() == null)
            return null;
        // Every %number% is replaced by the encoded transport URI: "?n=%number%" with
        // "sip:12@host" gives "?n=sip%3A12%40host".
        return Uri.parse(url.replace("%number%", Uri.encode(call.getRemoteUser().getTransportUri())));
    }

    private static Stream<String> nonTerminalConferences() {
        return Arrays.stream(Instance.Calls.Conferences.list())
                .filter(conference -> Arrays.stream(Instance.Calls.Conferences.getCalls(conference)).anyMatch(call -> !isTerminal(call)));
    }

    /**
     * @return how many conferences (a call on its own counts as one) have calls in progress
     */
    public static int getGroupsWithNonTerminalCallsCount() {
        return (int) nonTerminalConferences().count();
    }

    /**
     * @return whether the call is in a conference with other calls
     */
    public static boolean isConference(CallEvent call) {
        return Instance.Calls.Conferences.getSize(call) > 1;
    }

    /**
     * @return whether the conference is the one the user talks in
     */
    public static boolean isActiveConference(String conference) {
        // Null is never the active conference.
        return conference != null && conference.equals(Instance.Calls.Conferences.getActive());
    }

    /**
     * @return whether the call screen may open over other apps for an incoming call: the setting
     * {@code incomingCallFullscreen} is on and the app may draw over other apps
     */
    public static boolean shouldShowCallScreen() {
        // Both are required; either one off keeps the screen from opening.
        return SoftphoneGuiContext.instance().incomingCallFullscreen.get()
                && Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    /**
     * @return whether the call is in the engine's repository (not yet closed)
     */
    public static boolean isCallInRepository(@Nullable CallEvent call) {
        // A call the engine no longer lists has no conference.
        return call != null && Instance.Calls.Conferences.get(call) != null;
    }

    /**
     * @return whether the call sends its voice in a wideband codec
     */
    public static boolean callUsesHDAudio(CallEvent call) {
        // Reads transients codecs.audio.out, the payload number sent; any missing level means not
        // HD.
        final Json codecs = call.transients.get("codecs");
        final Json audio = codecs == null ? null : codecs.asDict().get("audio");
        if (audio == null)
            return false;
        final String payload = Types.getString(audio.asDict().get("out"));
        // The payload is matched as a string against the engine's codec list, and the short name
        // must equal one in HD_AUDIO_CODECS exactly. For example, "9" matches only if that codec's
        // short name is "G722".
        return Arrays.stream(Instance.System.getAudioCodecs())
                .filter(codec -> codec.payloadNumber.equals(payload))
                .map(codec -> codec.displayNameShort)
                .anyMatch(name -> Arrays.asList(HD_AUDIO_CODECS).contains(name));
    }

    public static boolean isTerminal(CallEvent call) {
        return Instance.Calls.getState(call).isTerminal();
    }

    /**
     * @return whether the call's account names ZRTP peers by caller ID (setting {@code zrtpCallerId})
     */
    public static boolean isZrtpCallerIdFeatureOn(CallEvent call) {
        // Off unless set, unlike fullCallControl and allowConference.
        return AccountExt.findAccount(call.getAccountId()).flatMap(account -> account.getBoolProp("zrtpCallerId")).orElse(false);
    }

    public static boolean isZrtpMitmInAccount(CallEvent call) {
        return isZrtpMitmInAccount(call.getAccountId());
    }

    /**
     * @return whether the account trusts a ZRTP PBX in the middle (setting {@code zrtpMitm})
     */
    public static boolean isZrtpMitmInAccount(String accountId) {
        // Off unless set, also for an unknown account.
        return AccountExt.findAccount(accountId).flatMap(account -> account.getBoolProp("zrtpMitm")).orElse(false);
    }

    /**
     * Joins the calls of {@code other} into {@code conference}.
     */
    public static void join(String conference, String other) {
        Instance.Calls.Conferences.join(conference, other);
    }

    /**
     * Splits the conference: each of its calls but the first goes into a conference of its own.
     */
    public static void split(String conference) {
        final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
        // Starts at 1 so the first call stays in the original conference; calls are read once
        // before splitting, and zero or one call leaves nothing to do.
        for (int i = 1; i < calls.length; i++)
            split(calls[i]);
    }

    /**
     * Takes the call out of its conference.
     */
    public static void split(CallEvent call) {
        Instance.Calls.Conferences.split(call);
    }

    /**
     * @return the calls in progress, conference by conference
     */
    public static Stream<CallEvent> getNonTerminalCalls() {
        // Ordered by conference list, then by each conference's calls.
        return Arrays.stream(Instance.Calls.Conferences.list())
                .flatMap(conference -> Arrays.stream(Instance.Calls.Conferences.getCalls(conference)))
                .filter(call -> !isTerminal(call));
    }

    /**
     * @return whether video of the call flows before it is answered
     */
    public static boolean isEarlyMediaAvailable(CallEvent call) {
        // Only the incoming direction is tested.
        return Instance.Calls.isVideoAvailable(call).incoming;
    }

    public static String getUserName(RemoteUser user) {
        return Util.getUserName(user);
    }

    public static String getStateLabel(CallEvent call) {
        return Instance.Calls.getState(call).getLabel();
    }
}
