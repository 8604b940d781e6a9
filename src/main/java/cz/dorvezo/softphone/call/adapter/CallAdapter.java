/*
 * Backs the call screen list: notifyDataSetChanged rebuilds a flat list of Item entries from the
 * softphone library according to the current pick type, and getView binds each entry to a
 * call_view row. In the default mode each conference with more than one live call becomes a header
 * Item followed directly by its CallItems, and getView relies on that adjacency to count
 * participants, flag mixing and place separators. Other modes list alternative conferences or
 * attended-transfer targets, and conference headers then read their calls from the library.
 * setPickType has to come before notifyDataSetChanged for a mode change to alter the list.
 */
package cz.dorvezo.softphone.call.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.ConferenceCallSeperator;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Strings;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

/**
 * An adapter for the call screen view
 */
public class CallAdapter extends ArrayAdapter {

    // pick call dialog types
    public static final int PICK_TYPE_ANOTHER_CALL = 0;
    /**
     * Pick types select which calls notifyDataSetChanged collects and how getView describes
     * conference rows.
     */
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    public static final int PICK_TYPE_SWITCH = 3;
    private int mPickType = PICK_TYPE_ANOTHER_CALL;

    private final Context mContext;
    /**
     * Rebuilt from scratch on every notifyDataSetChanged; getCount and getItem read only this
     * list, not the ArrayAdapter's own storage.
     */
    private final ArrayList<Item> mItems;
    private final ImageLoader mImageLoader;

    public CallAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.call_view);
        mImageLoader = imageLoader;
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not every row is enabled even though isEnabled accepts every position; this
        // tells the list to ask isEnabled per row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallViewHolder holder;
        if (convertView == null) {
            holder = new CallViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.call_view, null);
            holder.mUserPhotoContainer = convertView.findViewById(R.id.user_photo_container);
            holder.mUserPhotoView = convertView.findViewById(R.id.userPhoto);
            holder.mUsernameView = convertView.findViewById(R.id.nameField);
            holder.mUsernumberView = convertView.findViewById(R.id.numberField);
            holder.mMixingView = convertView.findViewById(R.id.mixingField);
            holder.mPausedView = convertView.findViewById(R.id.pausedIcon);
            holder.mCallTimeView = convertView.findViewById(R.id.calltime);
            holder.mCallView = convertView.findViewById(R.id.call_view);
            holder.mConferenceCallSeperator = convertView.findViewById(R.id.conference_call_seperator);
            convertView.setTag(holder);
        } else {
            holder = (CallViewHolder) convertView.getTag();
        }
        // Recycled rows may carry the pause icon, separator or hidden timer from an earlier item,
        // so these are reset before binding.
        holder.mPausedView.setVisibility(View.GONE);
        holder.mConferenceCallSeperator.setVisibility(View.GONE);
        holder.mCallTimeView.setVisibility(View.VISIBLE);

        final Item item = getItem(position);
        final String currentConferenceID = item.mConference;
        CallEvent callEvent;
        // set item attributes
        if (!item.isConference()) { // just call item

            CallItem callItem = (CallItem) item;
            callEvent = callItem.mEvent;
            RemoteUser remoteUser = callEvent.getRemoteUser();
            // determine what should be displayed in Contact name field
            String displayName = remoteUser.getDisplayName();
            // An empty display name falls back to the transport URI, so the name field always
            // holds some identifier.
            if (TextUtils.isEmpty(displayName))
                displayName = remoteUser.getTransportUri();
            holder.mUsernameView.setText(displayName);

            // determine what should be displayed in Contact number field
            String transportUri;
            // With a contact label the number field reads label, a space and the URI; without one
            // it holds only the URI.
            if (TextUtils.isEmpty(remoteUser.getContactLabel()))
                transportUri = remoteUser.getTransportUri();
            else
                transportUri = remoteUser.getContactLabel() + " " + remoteUser.getTransportUri();

            holder.mUsernumberView.setText(transportUri);

            ContactId contactId = remoteUser.getContactId();
            // A ringing incoming call shows the incoming-call status text in place of the number
            // and has no timer, because it has no establishment time yet.
            if (Instance.Calls.getState(callEvent) == Call.State.IncomingRinging) {
                // we set the Held icon to gone to make sure it's not displayed for a RINGING call
                holder.mPausedView.setVisibility(View.GONE);

                String prefix = AndroidUtil.getResources().getString(R.string.lbl_incoming_call);
                holder.mUsernumberView.setText(AndroidUtil.getResources().getString(R.string.incoming_call_status, prefix, transportUri));
                holder.mCallTimeView.setVisibility(View.GONE);
            } else {
                // Held covers a hold from either side, as computed when the item was built.
                if (callItem.mHeld) {
                    holder.mPausedView.setVisibility(View.VISIBLE);
                    holder.mPausedView.setImageResource(R.drawable.ic_pause_24dp);
                }
            }
            // A neighbor with the same conference id means this call is part of a multi-call
            // conference; a call standing alone in its conference never shows the mixing label.
            if ((position > 0 && getItem(position - 1).mConference.equals(currentConferenceID))
                    || (position < getCount() - 1 && getItem(position + 1).mConference.equals(currentConferenceID))) {
                // Calls of a conference other than the active one are shown as mixing, and the
                // pause icon is hidden so the two indicators do not appear together.
                boolean mixing = !currentConferenceID.equals(Instance.Calls.Conferences.getActive());
                if (mixing) {
                    holder.mPausedView.setVisibility(View.GONE);
                }
                holder.mMixingView.setVisibility(mixing ? View.VISIBLE : View.GONE);
            } else {
                holder.mMixingView.setVisibility(View.GONE);
            }
            holder.mUserPhotoContainer.setVisibility(View.VISIBLE);

            StreamParty party = new StreamParty(callEvent.getRemoteUser().getTransportUri());
            party.match(Instance.Registration.getDefaultAccountId());
            // The avatar color is picked from the remote party's transport URI matched against the
            // default account; the next line reuses it at alpha 179 of 255, roughly 70% opaque, as
            // an overlay.
            int baseColor = AvatarDrawable.pickColor(party);
            // semi-transparent overlay of the avatar color
            int finalColor = Color.argb(179, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
            loadContactPhoto(contactId, holder.mUserPhotoView, finalColor);

            // separate the last call of a conference from the following items
            if (getPickType() == PICK_TYPE_ANOTHER_CALL && position > 0 && position < getCount() - 1 && getItem(position - 1).mConference.equals(currentConferenceID)
                    && !getItem(position + 1).mConference.equals(currentConferenceID))
                holder.mConferenceCallSeperator.setVisibility(View.VISIBLE);

        } else { // conference item

            // Conference rows show a participant count instead of a number, and the avatar
            // container becomes INVISIBLE so the row keeps its layout.
            holder.mMixingView.setVisibility(View.GONE);
            int participants;
            StringBuilder usernameList = new StringBuilder();
            // In this mode a header is added only for conferences with at least two live calls,
            // and their CallItems follow it, so position + 1 is always a call of this conference.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL) {
                CallItem callItem = (CallItem) getItem(position + 1);
                callEvent = callItem.mEvent;
                RemoteUser remoteUser = callEvent.getRemoteUser();
                String contactLabel = remoteUser.getContactLabel();
                usernameList.append(contactLabel == null ? remoteUser.getTransportUri() : contactLabel);
                int endPosition;
                // Scans forward until the conference id changes, joining each participant's label
                // or URI with ". ".
                for (endPosition = position + 2; endPosition < mItems.size(); ++endPosition) {
                    String conference = getItem(endPosition).mConference;
                    if (conference.equals(currentConferenceID)) {
                        remoteUser = ((CallItem) getItem(endPosition)).mEvent.getRemoteUser();
                        contactLabel = remoteUser.getContactLabel();
                        usernameList.append(". ").append(contactLabel == null ? remoteUser.getTransportUri() : contactLabel);
                    } else {
                        break;
                    }
                }
                // Example: header at 4, calls at 5, 6 and 7, a different conference at 8; the loop
                // stops with endPosition 8, giving 8 - 4 - 1 = 3 participants.
                participants = endPosition - position - 1;
            } else {
                // Other modes add no CallItems under a header, so the participants come from the
                // library and the first call supplies the timer below.
                CallEvent[] conferenceCalls = Instance.Calls.Conferences.getCalls(currentConferenceID);
                callEvent = conferenceCalls[0];
                RemoteUser remoteUser = callEvent.getRemoteUser();
                String contactLabel = Strings.get(remoteUser.getContactLabel());
                usernameList.append(contactLabel != null ? contactLabel : remoteUser.getTransportUri());
                for (int i = 1; i < conferenceCalls.length; ++i) {
                    remoteUser = conferenceCalls[i].getRemoteUser();
                    contactLabel = Strings.get(remoteUser.getContactLabel());
                    usernameList.append(". ").append(contactLabel != null ? contactLabel : remoteUser.getTransportUri());
                }
                participants = conferenceCalls.length;
            }
            holder.mUsernameView.setText(usernameList.toString());
            holder.mUsernumberView.setText(AndroidUtil.getResources().getString(R.string.lbl_participants, participants));
            holder.mUserPhotoContainer.setVisibility(View.INVISIBLE);
            // Assumes the context is a CallActivity whenever a conference header is the first row;
            // any other context would fail the cast.
            if(position == 0) {
                ((CallActivity) mContext).setConferenceStatusBarColor();
            }
        }

        // set the call time stamp
        Timestamp timestamp = callEvent.getTimeEstablished();
        // With no establishment time the chronometer is stopped and keeps whatever it showed
        // before on a recycled row.
        if (timestamp != null) {
            // Converts the wall-clock establishment time to the elapsedRealtime clock the
            // Chronometer counts from; for a call set up 30 s ago the base is elapsedRealtime
            // minus 30000, so it shows 0:30.
            holder.mCallTimeView.setBase(SystemClock.elapsedRealtime() - System.currentTimeMillis() + timestamp.toMilliseconds());
            holder.mCallTimeView.start();
        } else {
            holder.mCallTimeView.stop();
        }
        return convertView;
    }

    /**
     * Calls without a contact get the theme's avatar at once; for contacts the avatar loads
     * asynchronously and falls back to the theme avatar when the bitmap is null.
     */
    private void loadContactPhoto(ContactId contactId, ImageView mPhoto, int baseColor) {
        if (contactId == null)
            setUserPhoto(mPhoto, baseColor, Theme.getDrawable("@avatar"));
        else {
            mImageLoader.loadContactAvatar(contactId, false,
                    bitmap -> setUserPhoto(mPhoto, baseColor, bitmap == null ? Theme.getDrawable("@avatar") : new BitmapDrawable(mContext.getResources(), bitmap)));
        }
    }

    /**
     * The color layer is drawn over the photo, so the alpha given by getView decides how much of
     * the photo shows through.
     */
    private void setUserPhoto(ImageView photo, int baseColor, Drawable drawable) {
        final Drawable[] layers = new Drawable[]{
                drawable,
                new ColorDrawable(baseColor)
        };
        photo.setImageDrawable(new LayerDrawable(layers));
    }

    private void setUserPhoto(ImageView photo, int baseColor) {
        photo.setImageDrawable(new ColorDrawable(baseColor));
    }

    /**
     * True for the default mode, where the list shows every live call grouped by conference.
     */
    public boolean isPickingAnotherCall() {
        return mPickType == PICK_TYPE_ANOTHER_CALL;
    }

    public int getPickType() {
        return mPickType;
    }

    public ArrayList<Item> getItems() {
        return mItems;
    }

    public void setPickType(int pickType) {
        this.mPickType = pickType;
    }

    /**
     * Clears and refills mItems from the library on each call; if there is no controlled call the
     * list stays empty, and the base call at the end tells the list to rebind.
     */
    @Override
    public void notifyDataSetChanged() {
        String conference;
        mItems.clear();
        CallEvent controlledCall = Embryo.getService(GuiCallHandler.class).getControlledCall();
        if (controlledCall != null) {
            switch (getPickType()) {
                case PICK_TYPE_ANOTHER_CALL: {
                    String conferenceIds[] = Instance.Calls.Conferences.list();
                    for (String conferenceId : conferenceIds) {
                        ArrayList<CallItem> callItems = new ArrayList<>();
                        CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
                        for (CallEvent call : calls) {
                            // Calls in a terminal state are skipped, so a conference whose calls
                            // have all ended adds nothing.
                            if (!Instance.Calls.getState(call).isTerminal()) {
                                callItems.add(new CallItem(conferenceId, call, InstanceExt.Calls.isLocallyOrRemotelyHeld(call)));
                            }
                        }
                        // A header appears only for two or more live calls; a single call is
                        // listed on its own, and getView then shows it without the mixing label.
                        if (callItems.size() > 1)
                            mItems.add(new Item(conferenceId));
                        mItems.addAll(callItems);
                    }
                    break;
                }
                case PICK_TYPE_CONFERENCE:
                case PICK_TYPE_SWITCH: {
                    CallEvent[] calls;
                    for (String alternativeConference : CallUtil.getAlternativeConferences(controlledCall)) {
                        calls = Instance.Calls.Conferences.getCalls(alternativeConference);
                        // Conferences without calls are skipped; those with several calls become
                        // one header row, and those with one call become a plain call row.
                        if (calls.length == 0)
                            continue;
                        if (calls.length > 1)
                            mItems.add(new Item(alternativeConference));
                        else
                            mItems.add(new CallItem(alternativeConference, calls[0],
                                    InstanceExt.Calls.isLocallyOrRemotelyHeld(calls[0])));
                    }
                    break;
                }
                // Each transfer target becomes a call row tagged with its own conference, with no
                // header rows.
                case PICK_TYPE_ATTENDED_TRANSFER:
                    for (CallEvent call : Embryo.getService(CallRedirectionManager.class)
                            .getRedirectCapabilities(controlledCall).attendedTransferTargets) {
                        conference = Instance.Calls.Conferences.get(call);
                        mItems.add(new CallItem(conference, call, InstanceExt.Calls.isLocallyOrRemotelyHeld(call)));
                    }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Base entry that getView treats as a conference header; mConference is compared with equals
     * when grouping neighbors, so it is expected to be non-null.
     */
    public static class Item {
        public String mConference; // the conference this item belongs to

        public Item(String conference) {
            mConference = conference;
        }

        public boolean isConference() {
            return true;
        }
    }

    /**
     * Row for one call, holding its event and whether it was held when the list was built.
     */
    public static class CallItem extends Item {
        public CallEvent mEvent;
        public boolean mHeld;

        /**
         * Leaves mEvent null, while getView reads mEvent from every CallItem it binds.
         */
        public CallItem(String conference) {
            super(conference);
        }

        public CallItem(String conference, CallEvent event, boolean held) {
            super(conference);
            mEvent = event;
            mHeld = held;
        }

        @Override
        public boolean isConference() {
            return false;
        }
    }

    /**
     * Views of one call_view row, looked up once and kept in the row's tag.
     */
    public static class CallViewHolder {
        public View mUserPhotoContainer;
        public RelativeLayout mCallView;
        public ImageView mUserPhotoView;

        public TextView mUsernameView;
        public TextView mUsernumberView;

        public TextView mMixingView;
        public Chronometer mCallTimeView;
        public ImageView mPausedView;
        public ConferenceCallSeperator mConferenceCallSeperator;
    }
}
