/*
 * Computes which in-call controls a call screen should offer and returns them in a fresh
 * CallFunctions whose public fields act as flags; keypad is enabled, disabled or hidden.
 * getFunctions sends a grouped call to getGroupStateFunctions and a single call to
 * getCallStateFunctions, which switches on the call state. Both query the call engine, CallUtil
 * and SoftphoneGuiContext at the moment of the call, so the result is a snapshot to recompute on
 * state changes. Fields left unset keep their defaults: false, keypad GONE and conferenceMode
 * NONE.
 */
package cz.dorvezo.softphone.call;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.RedirectCapabilities;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.call.RedirectType;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.startup.Embryo;

public class CallFunctions {
    public static final Log LOG = new Log(CallFunctions.class);

    public enum ConferenceMode { CONFERENCE, JOIN, ADD, NONE }
    public enum ControlState { ENABLED, DISABLED, GONE }

    /**
     * keypad defaults to GONE, so states that never set it hide the keypad rather than disabling
     * it.
     */
    public ControlState keypad = ControlState.GONE;
    public boolean hold;
    public boolean mute;
    public boolean video;
    public boolean speaker;
    public boolean volume;
    public boolean transfer;
    public boolean attTransfer;
    public boolean performAttTransfer;
    public boolean answer;
    public boolean answer_video;
    public boolean hangup;
    public boolean ignore;
    public boolean forward;
    public boolean reject;
    public boolean retry;
    public boolean record;
    public boolean fullScreenVideo;
    public boolean commands;
    public ConferenceMode conferenceMode = ConferenceMode.NONE;
    public boolean main;
    public boolean switchButton;
    public boolean crm;
    public boolean close;

    public static CallFunctions getFunctions(CallEvent callEvent, Call.State state, boolean isGroup) {
        if (isGroup)
            return getGroupStateFunctions(callEvent);
        else
            return getCallStateFunctions(callEvent, state);
    }

    /**
     * Returns null for any state the switch does not list, so callers must handle a missing
     * result.
     */
    private static CallFunctions getCallStateFunctions(CallEvent callEvent, Call.State state) {
        CallFunctions fn = new CallFunctions();
        final boolean shouldShowVideoControls = CallUtil.shouldShowVideoControls(callEvent);
        final boolean videoIsOnline = Instance.Calls.isVideoAvailable(callEvent).incoming;
        final boolean hasRemotelyHeldCalls = InstanceExt.Calls.isLocallyOrRemotelyHeld(callEvent);
        final boolean hasFullCallControl = CallUtil.isFullCallControl(callEvent.getAccountId());
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // Set before the switch so every listed state offers volume.
        fn.volume = true;
        switch (state) {
            // Busy, Error and Unauthorized set retry and fall through, so they also get main and
            // close; IncomingForwarded and Terminated get only main and close.
            case Busy:
            case Error:
            case Unauthorized:
                fn.retry = true;
            case IncomingForwarded:
            case Terminated:
                fn.main = true;
                fn.close = true;
                break;

            case IncomingAnswered:
                fn.speaker = !hasRemotelyHeldCalls;
                fn.hangup = true;
                fn.main = true;
                break;

            // Established sets transfer, conference, video and CRM flags, then falls through to
            // Trying/Ringing for the common active-call controls.
            case Established:
                CallRedirectionManager redirectionManager = Embryo.getService(CallRedirectionManager.class);
                RedirectCapabilities capabilities = redirectionManager.getRedirectCapabilities(callEvent);
                // Each transfer kind needs full call control on the account and the matching
                // redirect capability.
                fn.transfer = hasFullCallControl && capabilities.canBlindTransfer();
                fn.attTransfer = hasFullCallControl && capabilities.canAttendedTransfer();
                RedirectState redirectState = redirectionManager.getState();
                // True only while an attended transfer is running with its target already assigned
                // and this call is its source or its target.
                fn.performAttTransfer = redirectionManager.getCurrentRedirectFlow() == RedirectType.AttendedTransfer
                        && redirectState == RedirectState.TargetAssigned
                        && (redirectionManager.isAttendedTransferSource(callEvent) || redirectionManager.isAttendedTransferTarget(callEvent));
                fn.hold = true;
                // Conference allowed with no alternative conferences gives ADD, allowed with at
                // least one gives JOIN, not allowed gives NONE.
                fn.conferenceMode = CallUtil.isConferenceAllowed(callEvent.getAccountId())
                        ? CallUtil.getAlternativeConferences(callEvent).isEmpty()
                        ? ConferenceMode.ADD
                        : ConferenceMode.JOIN
                        : ConferenceMode.NONE;
                fn.fullScreenVideo = videoIsOnline;
                fn.crm = CallUtil.isCrmInfoAvailable(callEvent);
            case Trying:
            case Ringing:
                fn.main = true;
                fn.mute = true;
                fn.speaker = !hasRemotelyHeldCalls;
                fn.video = shouldShowVideoControls;
                fn.record = !guiContext.recordingDisabled.get();
                fn.hangup = true;
                // While the call is held on either side the keypad stays visible but disabled.
                fn.keypad = hasRemotelyHeldCalls ? ControlState.DISABLED : ControlState.ENABLED;
                break;

            // Trying and ringing incoming calls set ignore and fall through, so IncomingIgnored
            // gets the same answer controls without an ignore button.
            case IncomingTrying:
            case IncomingRinging:
                fn.ignore = true;
            case IncomingIgnored:
                fn.main = true;
                fn.mute = true;
                fn.speaker = !hasRemotelyHeldCalls;
                fn.video = shouldShowVideoControls;
                // Video answer needs the video controls shown and the call offering incoming
                // video.
                fn.answer_video = shouldShowVideoControls && Instance.Calls.offersIncomingVideo(callEvent);
                fn.answer = true;
                fn.reject = true;
                fn.forward = guiContext.adhocForwarding.get();
                break;

            default:
                LOG.debug("No CallFunctions available for the call state: %s", state);
                return null;
        }

        // Needs more than one group with non-terminal calls and a hangup control; e.g. a Busy call
        // with two active groups still gets no switch, because hangup stays false.
        fn.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1 && fn.hangup;
        return fn;
    }

    private static CallFunctions getGroupStateFunctions(CallEvent callEvent) {
        final CallFunctions fn = new CallFunctions();
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();

        // For a conference, "held" means the conference is not active; otherwise the call's local
        // or remote hold state is used.
        boolean hasRemotelyHeldCalls = CallUtil.isConference(callEvent)
                ? !CallUtil.isActiveConference(Instance.Calls.Conferences.get(callEvent))
                : InstanceExt.Calls.isLocallyOrRemotelyHeld(callEvent);
        int numParticipants = Instance.Calls.Conferences.getSize(callEvent);
        final boolean hasFullCallControl = CallUtil.isFullCallControl(callEvent.getAccountId());

        fn.main = true;
        fn.mute = true;
        fn.speaker = !hasRemotelyHeldCalls;
        fn.video = false;
        fn.keypad = hasRemotelyHeldCalls ? ControlState.DISABLED : ControlState.ENABLED;
        fn.volume = true;
        fn.hold = true;
        fn.record = !guiContext.recordingDisabled.get();
        fn.conferenceMode = CallUtil.isConferenceAllowed(callEvent.getAccountId())
                ? ConferenceMode.CONFERENCE
                : ConferenceMode.NONE;
        fn.transfer = false;
        // Attended transfer is offered only for small groups: 2 participants gives true, 3 or more
        // gives false.
        fn.attTransfer = hasFullCallControl && numParticipants < 3;
        fn.close = false;
        fn.hangup = true;
        fn.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1;
        // Unlike the single-call case, CRM in a group also requires full call control.
        fn.crm = CallUtil.isCrmInfoAvailable(callEvent) && hasFullCallControl;

        return fn;
    }
}
