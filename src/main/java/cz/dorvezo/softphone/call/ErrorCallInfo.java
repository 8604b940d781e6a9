/*
 * Builds a fresh CallEvent from an existing call, copying its stream, direction, "gui" attribute
 * and remote users and recording whether it used video.
 */
package cz.dorvezo.softphone.call;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;

public class ErrorCallInfo {

    private final CallEvent mCallEvent;
    private final Call.DesiredMedia mDesiredMedia;

    public ErrorCallInfo(CallEvent callEvent) {
        mCallEvent = callEvent;
        // Desired media is read once here, so get() reflects the media at construction, not later
        // changes.
        mDesiredMedia = Instance.Calls.getDesiredMedia(callEvent);
    }

    public CallEvent get(){
        // Each call builds a new event, so repeated calls give separate events.
        CallEvent callEvent = new CallEvent();
        callEvent.setStream(mCallEvent.getStream());

        callEvent.setDirection(mCallEvent.getDirection());
        callEvent.setAttribute("gui", mCallEvent.getAttribute("gui"));

        DialActionSet actionSet = new DialActionSet();
        // A one-entry dial action set picks video or voice from whether outgoing video was
        // desired.
        actionSet.put("", mDesiredMedia.outgoingVideoEnabled ? DialAction.VIDEO_CALL : DialAction.VOICE_CALL);
        callEvent.transients.put("dialAction", actionSet.asJson());

        // Remote users are walked by index up to getRemoteUserCount, and each one's copyAsNew
        // result is added.
        for (int i = 0; i < mCallEvent.getRemoteUserCount(); i++) {
            callEvent.addRemoteUser(mCallEvent.getRemoteUser(i).copyAsNew());
        }
        return callEvent;
    }
}
