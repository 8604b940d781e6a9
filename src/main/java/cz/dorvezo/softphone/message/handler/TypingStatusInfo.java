package cz.dorvezo.softphone.message.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Which streams the remote side is writing in now.
 */
public class TypingStatusInfo {
    private final Map<String, Boolean> mTyping = new HashMap<>();

    /**
     * Marks every stream as not written in, until told again.
     */
    void reset() {
        // The keys are kept, so clearInactive later drops the streams not set to typing again in
        // the meantime.
        mTyping.replaceAll((key, typing) -> false);
    }

    void setTyping(String streamKey, boolean typing) {
        mTyping.put(streamKey, typing);
    }

    /**
     * Forgets the streams no one writes in.
     */
    void clearInactive() {
        mTyping.values().removeIf(typing -> !typing);
    }

    public boolean isTyping(String streamKey) {
        // A stream never set reads as not typing.
        return Boolean.TRUE.equals(mTyping.get(streamKey));
    }
}
