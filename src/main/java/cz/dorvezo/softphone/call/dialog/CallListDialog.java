/*
 * Shows a dialog that lists the current calls so the user can pick one as the target for a
 * conference, an attended transfer, a switch or another call. init must run before the view is
 * built, because onCreateView reads the pick type it stores. onCreateView fills the list, sets the
 * header and passes the pick type on to the adapter. The listener callbacks re-run updateCallList.
 * A click turns the adapter's pick type back into a PickType, passes the choice to the click
 * listener and closes the dialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.adapter.CallAdapter;

public class CallListDialog
        extends BaseDialogFragment
        implements
        Listeners.OnCallStateChanged, Listeners.OnCallRepositoryChanged, Listeners.OnCallHoldStateChanged, Listeners.OnMediaStatusChanged
{
    private ListView mCallListView;
    private TextView mListHeaderView;
    private CallAdapter mCallAdapter;
    private CallDialogManager.CallListItemClickListener mCallListItemClickListener;
    private CallEvent mCallEvent;
    private CallDialogManager.PickType mPickType;
    
    /**
     * Stores the call whose hold and media events refresh the list, the pick mode, and the
     * listener that receives the choice; the listener may be null, because the click handler
     * checks for it.
     */
    public void init(CallEvent callEvent,CallDialogManager.PickType type, CallDialogManager.CallListItemClickListener callListener) {
        mCallEvent = callEvent;
        mCallListItemClickListener = callListener;
        mPickType = type;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mPickType == null) {
            // recreated by the system, it has no call screen to hand the pick to
            dismiss();
            return null;
        }
        View root = inflater.inflate(R.layout.call_list, container, false);
        mListHeaderView = root.findViewById(R.id.call_list_header);
        mCallListView = root.findViewById(R.id.callList);
        Context context = AndroidUtil.getContext();
        ImageLoader imageLoader = ImageLoader.create(context);
        mCallAdapter = new CallAdapter(context, imageLoader);
        mCallListView.setAdapter(mCallAdapter);
        mCallListView.setOnItemClickListener(mOnItemClickListener);
        updateCallList();
        setListHeaderText(getHeaderText(mPickType));
        setCallPickType(mPickType);
        return root;
    }

    /**
     * Runs when the view is created and on each relevant event, so the dialog closes as soon as a
     * pick stops making sense: with two live calls, if one ends, the count drops to 1 and dismiss
     * runs.
     */
    private void updateCallList() {
        //Do not show dialog if there is no chance to pick sensible call target
        if (Instance.Calls.getNonTerminalCount() < 2) {
            dismiss();
        } else {
            mCallAdapter.notifyDataSetChanged();
        }
    }
    private void setListHeaderText(String headerText) {
        mListHeaderView.setText(headerText);
        // A null or empty header hides the view with GONE instead of leaving a blank gap;
        // getHeaderText returns null for pick types it has no case for, such as AnotherCall.
        mListHeaderView.setVisibility(!TextUtils.isEmpty(headerText) ? View.VISIBLE : View.GONE);
    }
    
    private String getHeaderText(CallDialogManager.PickType pickType) {
        String headerText = null;
        switch(pickType) {
            case Conference: {
                headerText = getResources().getString(R.string.pick_a_call_to_join_into_conference);
                break;
            }
            case AttendedTransfer: {
                headerText = getResources().getString(R.string.pick_a_call_to_transfer_to);
                break;
            }
            case Switch: {
                headerText = getResources().getString(R.string.pick_call_switch);
                break;
            }
        }
        return headerText;
    }
    
    public void setCallPickType(CallDialogManager.PickType pickType) {
        // PICK_TYPE_ANOTHER_CALL is kept for any pick type without a case here, such as
        // AnotherCall and AnotherCallConference; the click handler's default branch depends on
        // this to pick between the two again.
        int adapterPickType = CallAdapter.PICK_TYPE_ANOTHER_CALL;
        switch(pickType) {
            case Conference: adapterPickType = CallAdapter.PICK_TYPE_CONFERENCE; break;
            case AttendedTransfer: adapterPickType = CallAdapter.PICK_TYPE_ATTENDED_TRANSFER; break;
            case Switch: adapterPickType = CallAdapter.PICK_TYPE_SWITCH; break;
        }
        mCallAdapter.setPickType(adapterPickType);
    }

    @Override
    public void onCallStateChanged(CallEvent callEvent, Call.State state) {
        updateCallList();
    }

    @Override
    public void onCallRepositoryChanged() {
        updateCallList();
    }

    @Override
    public void onCallHoldStateChanged(CallEvent callEvent, Call.HoldStates previousHoldStates) {
        // Hold changes refresh the list only when they belong to the call given to init, matched
        // by event id; if init got no event, nothing is refreshed.
        if (mCallEvent == null) return;

        if (callEvent.getEventId() == mCallEvent.getEventId())
            updateCallList();
    }

    @Override
    public void onMediaStatusChanged(CallEvent event) {
        if (mCallEvent == null) return;

        // Same event-id filter as for hold changes, applied to media status updates.
        if (event.getEventId() == mCallEvent.getEventId())
            updateCallList();
    }

    AdapterView.OnItemClickListener mOnItemClickListener = (adapterView, view, position, id) -> {
        // The conference value is read for every pick type and passed to the listener unchanged.
        String conference = mCallAdapter.getItem(position).mConference;
        CallDialogManager.PickType pickType;
        CallEvent callEvent = null;
        switch(mCallAdapter.getPickType()) {
            case CallAdapter.PICK_TYPE_CONFERENCE:
                pickType = CallDialogManager.PickType.Conference;
                break;
            case CallAdapter.PICK_TYPE_ATTENDED_TRANSFER:
                pickType = CallDialogManager.PickType.AttendedTransfer;
                break;
            case CallAdapter.PICK_TYPE_SWITCH:
                pickType = CallDialogManager.PickType.Switch;
                break;
            default:
                // Here the clicked item decides the result: a conference item gives
                // AnotherCallConference with a null event, and a plain call gives AnotherCall
                // together with its event, read through a cast to CallItem.
                pickType = mCallAdapter.getItem(position).isConference()
                        ? CallDialogManager.PickType.AnotherCallConference
                        : CallDialogManager.PickType.AnotherCall;
                if (!mCallAdapter.getItem(position).isConference())
                    callEvent = ((CallAdapter.CallItem)mCallAdapter.getItem(position)).mEvent;
                break;
        }
        if (mCallListItemClickListener != null) mCallListItemClickListener.onCallListItemClick(pickType, callEvent, conference);
        // The dialog closes after every click, even when no listener was set.
        dismiss();
    };
}
