package cz.dorvezo.softphone.call;

/**
 * What the call screen's top shows of the controlled call.
 */
public class CallInfo {
    private String mIncomingAccountTitle;
    private String mCurrentCallState;
    private boolean mCallHd;
    private String mCallHoldState = "";
    private String mCallNumber;
    private String mCallUsername;
    private boolean mConferenceMode;
    private boolean mShowSwapCall;
    private int mBackgroundColor;

    public String getIncomingAccountTitle() {
        return mIncomingAccountTitle;
    }

    public void setIncomingAccountTitle(String incomingAccountTitle) {
        mIncomingAccountTitle = incomingAccountTitle;
    }

    public String getCurrentCallState() {
        return mCurrentCallState;
    }

    public void setCurrentCallState(String currentCallState) {
        mCurrentCallState = currentCallState;
    }

    public boolean isCallHd() {
        return mCallHd;
    }

    public void setCallHd(boolean callHd) {
        mCallHd = callHd;
    }

    public String getCallHoldState() {
        return mCallHoldState;
    }

    public void setCallHoldState(String callHoldState) {
        mCallHoldState = callHoldState;
    }

    public String getCallNumber() {
        return mCallNumber;
    }

    public void setCallNumber(String callNumber) {
        mCallNumber = callNumber;
    }

    public String getCallUsername() {
        return mCallUsername;
    }

    public void setCallUsername(String callUsername) {
        mCallUsername = callUsername;
    }

    public boolean isConferenceMode() {
        return mConferenceMode;
    }

    public void setConferenceMode(boolean conferenceMode) {
        mConferenceMode = conferenceMode;
    }

    public boolean isShowSwapCall() {
        return mShowSwapCall;
    }

    public void setShowSwapCall(boolean showSwapCall) {
        mShowSwapCall = showSwapCall;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }
}
