package cz.dorvezo.softphone.call;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the call the app's call screens control (with its conference, when the screens present
 * it as one), answers and holds calls for them, and tells the user of calls through the
 * {@link CallNotifier}. A call that ends is closed after {@link #CLOSE_DELAY_MS} unless it failed:
 * a failed call stays for the user to retry or close it.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
public class GuiCallHandler extends ApplicationServices.ServiceImpl implements ApplicationServices.Service,
        Listeners.OnNewCall, Listeners.OnCallStateChanged, Listeners.OnCallRepositoryChanged {
    private static final Log LOG = new Log(GuiCallHandler.class);
    /** how long an ended call shows before it is closed */
    static final long CLOSE_DELAY_MS = 1000;

    public interface Listener {
        void onControlledCallChanged(@Nullable CallEvent controlledCall, boolean presentConference);
    }

    /**
     * The audio energy of the controlled call, 0 to 1 each way.
     */
    public static class CallEnergy {
        public final float incoming;
        public final float outgoing;

        public CallEnergy(float incoming, float outgoing) {
            this.incoming = incoming;
            this.outgoing = outgoing;
        }
    }

    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();
    private SDKListenersService mSDKListenersService;
    private CallNotifier mCallNotifier;
    @Nullable
    private CallEvent mControlledCall;
    private boolean mPresentConference;

    @Override
    public void acquireDependencies(ServiceResolver<ApplicationServices.Service> resolver) {
        super.acquireDependencies(resolver);
        mSDKListenersService = resolver.getService(SDKListenersService.class);
        mCallNotifier = new CallNotifier(resolver.getService(SoftphoneNotificationService.class));
    }

    @Override
    public void onServiceStarted() {
        disposeWhenStopped(mSDKListenersService.register(this));
    }

    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * A new call: it becomes the controlled call and the user is told of it. The engine reports a
     * call it places once more to have it shown, which shows it only once.
     */
    @Override
    public void onNewCall(CallEvent call) {
        if (call == mControlledCall)
            return;
        setControlledCall(call, false);
        mCallNotifier.onNewCall(call);
    }

    @Override
    public void onCallStateChanged(CallEvent call, Call.State state) {
        mCallNotifier.notifyCallState(call, state);
        if (state == Call.State.IncomingMissed)
            mCallNotifier.notifyMissedCalls(new CallEvent[]{call});
        if (state.isTerminal() && !(state.isFailed() && call == mControlledCall))
            AndroidUtil.handler.postDelayed(() -> Instance.Calls.close(call), CLOSE_DELAY_MS);
    }

    /**
     * A closed call leaves the repository: another call takes its place on the call screens.
     */
    @Override
    public void onCallRepositoryChanged() {
        if (mControlledCall != null && !CallUtil.isCallInRepository(mControlledCall))
            controlNextCall();
    }

    @Nullable
    public CallEvent getControlledCall() {
        return mControlledCall;
    }

    public void setControlledCall(@Nullable CallEvent call, boolean presentConference) {
        mControlledCall = call;
        mPresentConference = presentConference;
        for (Listener listener : mListeners)
            listener.onControlledCallChanged(call, shouldPresentConference());
    }

    /**
     * Controls the conference: its first call, presented as the conference.
     */
    public void setControlledConference(String conference) {
        final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
        if (calls.length > 0)
            setControlledCall(calls[0], true);
    }

    /**
     * @return whether the screens present the controlled call's conference rather than the call
     */
    public boolean shouldPresentConference() {
        return mPresentConference && mControlledCall != null && CallUtil.isConference(mControlledCall);
    }

    /**
     * Puts the other conferences on hold, takes the conference off hold and controls it.
     */
    public void switchToConference(String conference) {
        for (String other : Instance.Calls.Conferences.list())
            if (!other.equals(conference))
                setHeld(other, true);
        setHeld(conference, false);
        setControlledConference(conference);
    }

    /**
     * Closes the controlled call (an ended one stays until then) and controls the next one.
     */
    public void closeControlledCall() {
        final CallEvent call = mControlledCall;
        if (call == null)
            return;
        mControlledCall = null;
        Instance.Calls.close(call);
        controlNextCall();
    }

    /**
     * Controls the newest call that has not ended, with its conference; nothing when there is none.
     */
    private void controlNextCall() {
        final CallEvent next = CallUtil.getNonTerminalCalls().reduce((first, second) -> second).orElse(null);
        setControlledCall(next, next != null && CallUtil.isConference(next));
    }

    public Call.HoldStates isHeldControlledCall() {
        return mControlledCall == null ? new Call.HoldStates(false, false) : InstanceExt.Calls.getHoldStates(mControlledCall);
    }

    /**
     * Holds the controlled call, with the rest of its conference.
     */
    public void setHeldControlledCall(boolean held) {
        if (mControlledCall != null)
            setHeld(Instance.Calls.Conferences.get(mControlledCall), held);
    }

    private static void setHeld(String conference, boolean held) {
        for (CallEvent call : Instance.Calls.Conferences.getCalls(conference))
            Instance.Calls.setHeld(call, held);
    }

    /**
     * Answers the incoming call with the media, holding the calls in progress, and controls it.
     */
    public void answerCallFromGui(CallEvent call, Call.DesiredMedia media) {
        LOG.info("Answering call %d, video %b", call.getEventId(), media.outgoingVideoEnabled);
        for (String conference : Instance.Calls.Conferences.list())
            if (!conference.equals(Instance.Calls.Conferences.get(call)))
                setHeld(conference, true);
        Instance.Calls.answerIncoming(call, media);
        setControlledCall(call, false);
    }

    /**
     * Answers the incoming call: {@link Call.AnswerIntent#Auto} sends video when the caller offers
     * it, {@link Call.AnswerIntent#VideoBothWays} always.
     */
    public void answerCallFromGui(CallEvent call, Call.AnswerIntent intent) {
        final boolean video = intent == Call.AnswerIntent.VideoBothWays || Instance.Calls.offersIncomingVideo(call);
        answerCallFromGui(call, new Call.DesiredMedia(true, video));
    }

    public CallEnergy getControlledCallEnergy() {
        if (mControlledCall == null)
            return new CallEnergy(0, 0);
        return new CallEnergy(Instance.Calls.getIncomingEnergy(mControlledCall), Instance.Calls.getOutgoingEnergy(mControlledCall));
    }

    /**
     * Places the call through the account with the dial action.
     */
    public void call(CallEvent call, String accountId, DialAction dialAction) {
        call.setAccount(accountId);
        call.transients.put("dialAction", DialActionSet.dialActionSetForDialAction(dialAction).asJson());
        final int result = Instance.Events.post(call);
        if (result != 0)
            LOG.warning("Call through %s failed: %d", accountId, result);
    }
}
