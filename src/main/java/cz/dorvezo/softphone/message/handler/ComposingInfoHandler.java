package cz.dorvezo.softphone.message.handler;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.ComposingInfo;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.util.InternalLiveData;

import java.util.HashMap;
import java.util.Map;

public class ComposingInfoHandler {
    private final InternalLiveData<TypingStatusInfo> mTypingStatus = new InternalLiveData<>(
            new TypingStatusInfo()
    );
    /**
     * The no-argument Handler binds to the constructing thread's Looper. This class must be
     * created on a Looper thread, and the clearing callbacks run there.
     */
    private final Handler mHandler = new Handler();
    private final Map<String, Boolean> mRecentMessages = new HashMap<>();

    public LiveData<TypingStatusInfo> getTypingStatus() {
        return mTypingStatus;
    }

    /**
     * This method is to avoid duplicate sending,
     * we only send if the state changes or if it passed one second from the last time it was sent
     * @param streamKey for identifying the conversation
     * @param active value representing the typing status
     */
    public synchronized void sendComposingMessage(
            String streamKey,
            boolean active) {
        if (streamKey == null) {
            return;
        }
        // If state has not changed within the last second, do not send.
        if (mRecentMessages.containsKey(streamKey)
                && mRecentMessages.get(streamKey) == active) {
            return;
        }

        // Fetch the streams,
        // make sure the stream you're looking at exists in the system
        StreamQuery query = new StreamQuery();
        // fill in filter conditions
        query.withStreamKeys = new String[] { streamKey };
        StreamFetchResult result = Instance.Events.fetch(query);
        EventStream[] streams = result.streams;
        // Nothing is recorded when no stream matches, so a later call fetches again.
        if (streams.length == 0) {
            // No streams for this
            return;
        }

        EventStream desiredStream = streams[0];
        ComposingInfo composingInfo = fetchComposingInfo(desiredStream);
        if (composingInfo == null) {
            // No known composing info for this stream, so create a new one
            composingInfo = new ComposingInfo(desiredStream, Instance.Registration.getDefaultAccountId());
        }

        composingInfo.active = active;
        Instance.Events.sendComposingInfo(composingInfo);
        // Recorded only after sending. Each send schedules its own removal, so the entry clears
        // one second after the earliest pending send: true at 0 ms, then false at 400 ms, clears
        // at 1000 ms.
        mRecentMessages.put(streamKey, active);

        // Clear the value after a second
        mHandler.postDelayed(
                () -> mRecentMessages.remove(streamKey),
                1000);
    }

    /**
    * Refreshes the typing status from the currently active composing infos
    * and notifies observers.
    */
    public void onComposingInfoChanged() {
        // clear current typing status
        mTypingStatus.getValue().reset();
        // get current composing info array
        InboundComposingInfo[] incomingComposing = Instance.Events.getActiveComposingInfos();
        for (ComposingInfo composingInfo : incomingComposing) {
            mTypingStatus.getValue().setTyping(
                    composingInfo.stream.key,
                    composingInfo.active);
        }
        // notify about new typing status
        mTypingStatus.notifyObservers();

        // Inactive entries are dropped only after observers are notified, so they see a stream
        // stop typing once before it disappears.
        mTypingStatus.getValue().clearInactive();
    }

    /**
     * Finds the active composing info belonging to the given stream.
     * @param desiredStream EventStream for filter for desired composing infos
     * @return the matching composing info, or null if there is none
     */
    private @Nullable ComposingInfo fetchComposingInfo(@NonNull EventStream desiredStream) {
        InboundComposingInfo[] localComposing
                = Instance.Events.getActiveComposingInfos();
        // Matches by EventStream.equals and returns the first hit.
        for (ComposingInfo composingInfo : localComposing) {
            if (composingInfo.stream.equals(desiredStream)) {
                return composingInfo;
            }
        }
        return null;
    }
}
