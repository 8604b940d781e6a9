/*
 * Opens the call screen's dialogs through one FragmentManager and keeps at most one instance of
 * each dialog class on screen. Every show method first asks isShownDialog and returns early if a
 * match exists. Otherwise it builds the dialog, hands it any caller data or listener, and shows it
 * under a tag equal to the class name. Titles and messages are resolved from string resources
 * through the stored Context. The nested enum and interfaces are how the dialogs report the user's
 * choice back to the caller.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Set;

public class CallDialogManager {

    private final Context mContext;
    private final FragmentManager mFragmentManager;

    public CallDialogManager(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    /**
     * Scans only the fragments currently added to this manager. Because isInstance also matches
     * subclasses of dialogClass, a subclass on screen counts as shown.
     */
    public boolean isShownDialog(Class<? extends DialogFragment> dialogClass) {
        return mFragmentManager.getFragments().stream().anyMatch(dialogClass::isInstance);
    }

    public void showAudioRouteSelectionDialog() {
        if(isShownDialog(AudioRouteSelectionDialog.class)) return;

        AudioRouteSelectionDialog dialog = new AudioRouteSelectionDialog();
        dialog.show(mFragmentManager, "AudioRouteSelectionDialog");
    }

    /**
     * The title depends on both flags: a PBX call picks pbx_name, or unknown_pbx when the id is
     * null or empty; any other call picks party_name or unknown_party. For example, isPbxCall true
     * with id "" gives unknown_pbx.
     */
    public void showPbxDialog(String id, boolean isPbxCall, PbxDialogListener dialogListener) {
        if(isShownDialog(PbxDialog.class)) return;

        boolean isIdEmpty = TextUtils.isEmpty(id);
        String title = mContext.getString(isPbxCall
                ? (isIdEmpty ? R.string.unknown_pbx : R.string.pbx_name)
                : (isIdEmpty ? R.string.unknown_party : R.string.party_name)
        );
        PbxDialog pbxDialog = new PbxDialog();
        pbxDialog.setPbxDialogListener(dialogListener);
        pbxDialog.setId(id)
                .setTitle(title)
                .setPositiveButton(R.string.confirm)
                .setNegativeButton(android.R.string.cancel);
        pbxDialog.show(mFragmentManager, "PbxDialog");
    }

    public void showMicPermissionDialog(MicPermissionDialogListener dialogListener) {
        if(isShownDialog(MicPermissionDialog.class)) return;

        MicPermissionDialog dialog = new MicPermissionDialog();
        dialog.setMicPermissionDialogListener(dialogListener);
        dialog.setTitle(mContext.getString(R.string.permission_denied))
                .setMessage(R.string.microphone_denied_permanently)
                .setPositiveButton(R.string.settings)
                .setNegativeButton(android.R.string.cancel);
        dialog.show(mFragmentManager, "MicPermissionDialog");
    }

    public void showDtmfConfirmationDialog(String string, DtmfConfirmationDialogListener dialogListener) {
        if(isShownDialog(DtmfConfirmationDialog.class)) return;

        DtmfConfirmationDialog dialog = new DtmfConfirmationDialog();
        dialog.setDtmfConfirmationDialogListener(dialogListener);
        // The string is passed as the format argument of do_you_want_to_dial_1, so the digits to
        // dial appear inside the title text.
        dialog.setTitle(mContext.getString(R.string.do_you_want_to_dial_1, string))
                .setPositiveButton(R.string.lbl_dial)
                .setNegativeButton(R.string.dismiss);
        dialog.show(mFragmentManager, "DtmfConfirmationDialog");
    }

    public void showCallTransferDialog() {
        // The guard checks the general CallAlertDialog class, so any CallAlertDialog already on
        // screen suppresses this one.
        if(isShownDialog(CallAlertDialog.class)) return;

        CallAlertDialog dialog = new CallAlertDialog();
        dialog.setTitle(mContext.getString(R.string.no_suitable_calls))
                .setMessage(R.string.att_transfer_group_call)
                .setPositiveButton(android.R.string.ok);
        dialog.show(mFragmentManager, "CallAlertDialog");
    }

    public void showCallInfoDialog() {
        if(isShownDialog(CallInfoDialog.class)) return;

        CallInfoDialog dialog = new CallInfoDialog();
        dialog.show(mFragmentManager, "CallInfoDialog");
    }

    public void showCallListDialog(CallEvent callEvent, PickType pickType, CallListItemClickListener callListItemClickListener) {
        if(isShownDialog(CallListDialog.class)) return;

        CallListDialog dialog = new CallListDialog();
        dialog.init(callEvent, pickType, callListItemClickListener);
        dialog.show(mFragmentManager, "CallListDialog");
    }

    public void showCameraSelectionDialog(Set<CameraInfo.Position> positions, CameraDialogListener listener) {
        if(isShownDialog(CameraSelectionDialog.class)) return;

        CameraSelectionDialog dialog = new CameraSelectionDialog();
        dialog.init(positions, listener);
        dialog.show(mFragmentManager, "CameraSelectionDialog");
    }

    /**
     * Conference, AttendedTransfer and Switch select the list mode and header in CallListDialog.
     * None and the other values fall back to the plain another-call mode, which reports back
     * AnotherCall or AnotherCallConference depending on the tapped item.
     */
    public enum PickType {
        None,
        Conference,
        AttendedTransfer,
        Switch,
        AnotherCall,
        AnotherCallConference
    }

    /**
     * callEvent is non-null only when pickType is AnotherCall. conference carries the tapped
     * item's conference field in every mode.
     */
    public interface CallListItemClickListener {
        void onCallListItemClick(PickType pickType, CallEvent callEvent, String conference);
    }

    public interface DtmfConfirmationDialogListener {
        void executeDtmf(boolean accept);
    }

    public interface MicPermissionDialogListener {
        void showSystemSettings();
    }

    public interface PbxDialogListener {
        void onSaSVerified(String id, boolean pbxCallRecovered);
    }

    public interface CameraDialogListener {
        void onCameraSwitchClicked(CameraInfo.Position position);
    }
}
