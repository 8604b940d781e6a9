package cz.dorvezo.softphone.util;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.util.Types;

/**
 * Reads the media security of a call from its {@code security} transient: a dictionary with the
 * streams {@code audio} and {@code video}, each with {@code state} ("Encrypted" or
 * "Unencrypted"), {@code active}, {@code keyExchange} ("ZRTP", "SDES", "DTLS" or "None"),
 * {@code cipherSuite} and, for ZRTP, {@code zrtp}: {@code mitm}, {@code cacheFlags},
 * {@code confirmInfoValid}, {@code sas} and {@code mitmSas}.
 */
public class SecurityStatusParser {

    /**
     * @return the security, or null when the call reports none
     */
    @Nullable
    public SecurityStatus parse(@Nullable Json security) {
        // Input that is not a dictionary gives null rather than an empty status.
        if (security == null || !security.isDict())
            return null;
        final SecurityStatus status = new SecurityStatus();
        parseStream(security.asDict().get("audio"), status.audio);
        parseStream(security.asDict().get("video"), status.video);
        return status;
    }

    private static void parseStream(@Nullable Json json, SecurityStatus.Stream stream) {
        // A missing stream keeps the status's default values.
        if (json == null || !json.isDict())
            return;
        final Json.Dict dict = json.asDict();
        // Anything other than exactly "Encrypted", including a missing state, counts as
        // Unencrypted.
        stream.state = "Encrypted".equals(Types.getString(dict.get("state"))) ? SecurityStatus.State.Encrypted : SecurityStatus.State.Unencrypted;
        stream.active = Types.toBool(dict.get("active"), false);
        stream.keyExchange = keyExchange(Types.getString(dict.get("keyExchange")));
        stream.cipherSuite.description = Types.getString(dict.get("cipherSuite"), "");
        final Json zrtp = dict.get("zrtp");
        // zrtp stays unset when the stream has no zrtp dictionary.
        if (zrtp != null && zrtp.isDict()) {
            final Json.Dict zrtpDict = zrtp.asDict();
            stream.zrtp = new SecurityStatus.Zrtp();
            stream.zrtp.mitm = Types.toBool(zrtpDict.get("mitm"), false);
            // A missing cacheFlags value means no flags, 0.
            stream.zrtp.cache.flags = zrtpDict.get("cacheFlags") == null ? 0 : zrtpDict.get("cacheFlags").asInt();
            stream.zrtp.confirmInfoValid = Types.toBool(zrtpDict.get("confirmInfoValid"), false);
            stream.zrtp.confirmInfoSas = Types.getString(zrtpDict.get("sas"), "");
            stream.zrtp.confirmInfoFromMitmSas = Types.getString(zrtpDict.get("mitmSas"), "");
        }
    }

    /**
     * The name must match an enum constant exactly, case included; a null or unknown name gives
     * None.
     */
    private static SecurityStatus.KeyExchange keyExchange(@Nullable String name) {
        for (SecurityStatus.KeyExchange keyExchange : SecurityStatus.KeyExchange.values())
            if (keyExchange.name().equals(name))
                return keyExchange;
        return SecurityStatus.KeyExchange.None;
    }
}
