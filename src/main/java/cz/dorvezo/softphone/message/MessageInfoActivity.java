/*
 * Shows the delivery details of one outgoing message, fetched from the event history by the stream
 * key and event id passed in the intent. onCreate loads the event, finishes when it or its stream
 * parties are missing, and then draws the message in a tinted outgoing bubble that is sized by
 * whether it has an attachment and what kind. With exactly one remote user, a fixed card shows the
 * read and delivered times. Otherwise a flat list of StatusItem rows is built in mStatusItems and
 * shown by StatusAdapter, which relies on the colors and time format that onCreate sets first.
 */
package cz.dorvezo.softphone.message;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageInfoActivity extends Activity {
    public static final String EXTRA_STREAM_KEY = "extra_stream_key";
    public static final String EXTRA_EVENT_ID = "extra_event_id";

    public static final String MESSAGE_BUBBLE_SINGLE = "@message_bubble_single_outgoing";
    public static final String MESSAGE_BUBBLE_TINT_COLOR = "@message_sent_background";

    private ProgressTextView mMessageView;
    private MessageInfoItemView mReadView;
    private MessageInfoItemView mDeliveredView;
    private TextView mSentTimeView;
    private CardView mMessageInfoView;
    private View mParentView;
    private Bitmap mVideoOverlayBitmap;
    private ImageView mStatusIcon;
    private RecyclerView mStatusInfoList;

    /**
     * Set in onCreate from the system 12/24-hour setting before any time is formatted, because
     * getTime, and through it every date in the card and the list, reads this field.
     */
    private String mTimeFormat;
    private int mReadColor;
    private int mUnreadColor;
    private String mStreamKey;
    /**
     * Stays -1 when the intent has no event id, and the history query is then sent with that id.
     */
    private long mEventId;
    private MessageEvent mMessageEvent;
    private StatusAdapter mStatusAdapter;
    /**
     * Stays null on the single-user path, where getItemCount then reports 0.
     */
    private List<StatusItem> mStatusItems;
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_info);
        mMessageView = (ProgressTextView) findViewById(R.id.message_view);
        mSentTimeView = (TextView) findViewById(R.id.sent_time_view);
        mParentView = findViewById(R.id.text_container);
        mReadView = (MessageInfoItemView) findViewById(R.id.read_view);
        mDeliveredView = (MessageInfoItemView) findViewById(R.id.delivered_view);
        mMessageInfoView = (CardView) findViewById(R.id.msg_info_contanier);
        mStatusInfoList = (RecyclerView) findViewById(R.id.status_info_list);
        mStatusIcon = (ImageView) findViewById(R.id.status_icon);
        mImageLoader = ImageLoader.create(this);
        LinearLayout view = (LinearLayout) findViewById(R.id.message_info_layout);
        view.setBackgroundColor(Theme.getColor("@message_conversation_background"));
        Resources res = getResources();

        // Extra width reserved for the play icon of an audio document, for example 129 px on a
        // 1080 px wide screen.
        final int audioIconWidth = (int) (AndroidUtil.getScreenWidth() * 0.12);
        final int msgCornerWidth = res.getDimensionPixelSize(R.dimen.message_item_icon_dim);

        // Width taken up around a document or plain text: 58% of the screen (626 px at 1080) plus
        // the corner icon and the item padding, passed to the ProgressTextView sizing methods.
        final int attachmentWidth = (int) (AndroidUtil.getScreenWidth() * 0.58) +
                msgCornerWidth + res.getDimensionPixelSize(R.dimen.conversation_item_padding);

        mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1L);
        loadMessageEvent();
        // loadMessageEvent may already have called finish for an empty stream key, and
        // mMessageEvent then stays null, so this check returns before any view is filled.
        if (mMessageEvent == null || mMessageEvent.getStream() == null || mMessageEvent.getStream().getStreamPartyCount() <= 0) {
            finish();
            return;
        }
        // Must run before getTime below and before any list row is bound.
        mTimeFormat = DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mm a";
        String time = getTime(mMessageEvent.getTimestamp().toDate());
        mReadColor = Theme.getColor("@message_status_read");
        mUnreadColor = Theme.getColor("@message_status_unread");

        mMessageView.setText(mMessageEvent.getBody());
        MessageUtil.setMessageStatusIcon(mStatusIcon, MessageUtil.getMessageStatus(mMessageEvent), mUnreadColor, mReadColor);
        mMessageView.setTextColor(Theme.getColor("@message_sent_text2"));
        mMessageView.setLinkColor(Theme.getColor("@message_sent_link"));
        mSentTimeView.setText(time);

        Integer outBubbleTint = Theme.getColor(MESSAGE_BUBBLE_TINT_COLOR);
        Drawable outgoingDrawable = Theme.getDrawable(MESSAGE_BUBBLE_SINGLE);
        outgoingDrawable = DrawableCompat.wrap(outgoingDrawable);
        DrawableCompat.setTint(outgoingDrawable, outBubbleTint);
        // The bubble is mirrored for right-to-left layouts after tinting, so the tint stays on the
        // drawable that is finally set.
        outgoingDrawable = DrawableUtil.getRtlMirroredDrawable(outgoingDrawable);
        mParentView.setBackground(outgoingDrawable);

        boolean hasAttachment = mMessageEvent.getAttachmentCount() > 0 ? true : false;
        boolean isDocumentAttachment = false;
        boolean isAudioFile = false;

        // Only a single attachment is classified; with two or more, both flags stay false and the
        // view is sized like an image or video.
        if (hasAttachment && mMessageEvent.getAttachmentCount() == 1) {
            final String mimeType = mMessageEvent.getAttachmentAt(0).getContentType();
            // A null type, or anything that is neither image/ nor video/, counts as a document, so
            // audio files are documents and also get audioIconWidth added.
            isDocumentAttachment = mimeType == null || !mimeType.startsWith("image/") && !mimeType.startsWith("video/");
            isAudioFile = MediaUtils.isSupportedAudioFile(mimeType);
        }

        if (hasAttachment) {
            if (!isDocumentAttachment) {
                setChatViewDims(mMessageView, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                final int margins = attachmentWidth + (isAudioFile ? audioIconWidth : 0);
                mMessageView.adjustDocViewDimensions(margins);
            }
            mMessageView.showAttachment(mMessageEvent, mReadColor);
        } else {
            mMessageView.adjustTextViewDimensions(attachmentWidth);
        }

        int remoteUserCount = mMessageEvent.getRemoteUserCount();

        // A single recipient gets the fixed card; zero or several recipients use the list instead.
        if (remoteUserCount == 1) {
            RemoteUser remoteUser = mMessageEvent.getRemoteUser(0);
            mReadView.setInfo(getString(R.string.read));
            // getFormattedDateTime returns -- for a missing time, so a message that is not yet
            // read still fills this row.
            mReadView.setDate(getFormattedDateTime(remoteUser.getTimeRead()));
            Drawable readIcon = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_18px);
            DrawableUtil.setDrawableColor(readIcon, mReadColor);
            mReadView.setInfoDrawable(readIcon);
            mDeliveredView.setInfo(getString(R.string.delivery_message_delivered));
            mDeliveredView.setDate(getFormattedDateTime(remoteUser.getTimeDelivered()));

            // Delivered icon: the external check with the internal check, tinted in the unread color, drawn over it
            Drawable externalCheck = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_external);
            Drawable internalCheck = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_internal);
            DrawableCompat.setTint(DrawableCompat.wrap(internalCheck), mUnreadColor);
            LayerDrawable doubleCheck = new LayerDrawable(new Drawable[]{externalCheck, internalCheck});
            doubleCheck.mutate();
            mDeliveredView.setInfoDrawable(doubleCheck);

            mMessageInfoView.setVisibility(View.VISIBLE);
            mMessageInfoView.setCardBackgroundColor(outBubbleTint);
        } else {
            mMessageInfoView.setVisibility(View.GONE);
            int readUserCount = 0;
            int unCategorizedCount = 0;
            mStatusItems = new ArrayList<>();
            mStatusItems.add(new StatusItem(null, getString(R.string.read_by), StatusItem.VIEW_TYPE_HEADER_READ));
            for (int i = 0; i < remoteUserCount; i++) {
                RemoteUser remoteUser = mMessageEvent.getRemoteUser(i);
                int deliveryStatus = remoteUser.getDeliveryStatus();
                // Status 3 inserts a read row at index 1, directly after the read header, so read
                // rows come out in reverse order; it then falls through to append a delivered row
                // too. Status 4 appends only a delivered row, and any other status adds no row but
                // still counts in remoteUserCount.
                switch (deliveryStatus) {
                    case 3:
                        ++readUserCount;
                        mStatusItems.add(1, new StatusItem(remoteUser, null, StatusItem.VIEW_TYPE_READ));
                        // read users are listed among the delivered ones as well
                    case 4:
                        mStatusItems.add(new StatusItem(remoteUser, null, StatusItem.VIEW_TYPE_DELIVERED));
                        ++unCategorizedCount;
                        break;
                }
            }
            // Read rows occupy indexes 1 to readUserCount, so the delivered header lands right
            // after them.
            mStatusItems.add(readUserCount + 1, new StatusItem(null, getString(R.string.delivered_to), StatusItem.VIEW_TYPE_HEADER_DELIVERED));

            // Add footer with number of delivered/read
            if (readUserCount < remoteUserCount) {
                // The first footer sits between the read rows and the delivered header. Example
                // with A at 3, B at 4 and C at another status: the rows become read header, A
                // read, footer 2, delivered header, A delivered, B delivered, footer 1.
                mStatusItems.add(readUserCount + 1, new StatusItem(null, getString(R.string.status_remaining, remoteUserCount - readUserCount), StatusItem.VIEW_TYPE_FOOTER));
                // Users with neither status 3 nor 4 get the trailing footer; it is skipped when
                // every user was delivered.
                final int remaining = remoteUserCount - unCategorizedCount;
                if  (remaining > 0) {
                    mStatusItems.add(new StatusItem(null, getString(R.string.status_remaining, remaining), StatusItem.VIEW_TYPE_FOOTER));
                }
            }
            mStatusAdapter = new StatusAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            mStatusInfoList.setLayoutManager(layoutManager);
            mStatusInfoList.setAdapter(mStatusAdapter);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view's layout params must be RelativeLayout.LayoutParams or the cast fails.
     */
    private void setChatViewDims(ProgressTextView view, int width){
        view.getLayoutParams().width = width;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    private String getDateTime(String date, String time) {
        return String.format("%1$s, %2$s", date, time);
    }

    private String getTime(Date date) {
        return DateFormat.format(mTimeFormat, date).toString();
    }

    /**
     * Gives "<short date>, <time>", or -- when the timestamp is null, as for a user who has not
     * read the message yet.
     */
    private String getFormattedDateTime(Timestamp timestamp) {
        if (timestamp == null) {
            return "--";
        }

        final String date = DateTimeFormatter.INSTANCE.getShortenedFormattedDate(this, timestamp.toDate());
        final String time = getTime(timestamp.toDate());

        return getDateTime(date, time);
    }

    /**
     * Fills mMessageEvent, or leaves it null when the stream key is empty or nothing matches;
     * onCreate decides what to do with a null result.
     */
    private void loadMessageEvent() {
        if (TextUtils.isEmpty(mStreamKey)) {
            finish();
            return;
        }
        EventQuery query = new EventQuery();
        query.streamKey = mStreamKey;
        query.eventType = MessageEvent.class;
        query.eventIds = new Long[]{mEventId};
        final EventFetchResult result = Instance.Events.fetch(query);
        // Only the first returned event is used.
        if (result.totalCount > 0) {
            mMessageEvent = (MessageEvent) result.events[0];
        }
    }

    /**
     * Shows mStatusItems in order; item views are inflated from the activity's layout inflater and
     * use its colors and image loader.
     */
    public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            // viewType equals the position (see getItemViewType), so it indexes mStatusItems
            // directly. Header and footer text is fixed when the holder is created, and one type
            // per position keeps a holder from being reused for another row.
            StatusItem statusItem = mStatusItems.get(viewType);
            if (statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_READ || statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_DELIVERED) {
                View headerView = getLayoutInflater().inflate(R.layout.delivery_status_header, parent, false);
                // The read header passes mReadColor and the delivered header passes -1.
                holder = new HeaderViewHolder(headerView, statusItem.getViewText(), statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_READ ? mReadColor : -1);
            } else if (statusItem.getViewType() == StatusItem.VIEW_TYPE_FOOTER) {
                View footerView = getLayoutInflater().inflate(R.layout.delivery_status_footer, parent, false);
                holder = new FooterViewHolder(footerView, statusItem.getViewText());
            }
            else {
                View statusView = getLayoutInflater().inflate(R.layout.status_item, parent, false);
                holder = new StatusViewHolder(statusView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            StatusItem statusItem = mStatusItems.get(position);
            // Header and footer rows already got their text in the holder constructor, so there is
            // nothing to bind.
            if (statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_READ || statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_DELIVERED) return;
            else if (statusItem.getViewType() == StatusItem.VIEW_TYPE_FOOTER) return;

            RemoteUser remoteUser = statusItem.getRemoteUser();
            final Contact contact = Contact.create(remoteUser.getContactId(), remoteUser.getDisplayName(), remoteUser.getGenericUri());
            // Delivered rows show the delivery time and read rows the read time.
            final String dateTime = getFormattedDateTime(statusItem.getViewType() == StatusItem.VIEW_TYPE_DELIVERED ? remoteUser.getTimeDelivered() : remoteUser.getTimeRead());
            StatusViewHolder viewHolder = (StatusViewHolder) holder;
            viewHolder.mInfoItemView.setInfo(contact.getDisplayName());
            viewHolder.mInfoItemView.setDate(dateTime);
            // The callback sets the avatar on this holder; when no bitmap is available, the
            // contact's default avatar is used instead.
            mImageLoader.loadContactAvatar(contact.getContactId(), false, (bitmap) -> {
                if (bitmap != null) {
                    viewHolder.mInfoItemView.setIconDrawable(AvatarDrawable.getDrawableFromBitmap(bitmap));
                }
                else {
                    Drawable defaultAvatar = DrawableUtil.getDefaultAvatarForContact(contact);
                    viewHolder.mInfoItemView.setIconDrawable(defaultAvatar);
                }
            });
            int nextItemIndex = position + 1;
            boolean hideDivider = false;
            // The next row is inspected only when it is not the last row. Example: read header, A
            // read, delivered header, A delivered hides A's read divider, because the next row is
            // a header.
            if (nextItemIndex < getItemCount() - 1) {
                StatusItem nextItem = mStatusItems.get(nextItemIndex);
                hideDivider = statusItem.getViewType() == StatusItem.VIEW_TYPE_READ && nextItem.getViewType() != StatusItem.VIEW_TYPE_READ && nextItem.getViewType() != StatusItem.VIEW_TYPE_FOOTER;
            }
            // Last item or if the user is in read status and the next item isn't, don't show the divider
            ((StatusViewHolder) holder).mInfoItemView.setDividerVisibility(position == getItemCount() - 1 || hideDivider ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mStatusItems != null ? mStatusItems.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Gives each position its own view type, which onCreateViewHolder depends on.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                // Every inflated row layout must have a CardView as its root, or this cast fails.
                super(itemView);
                ((CardView) itemView).setCardBackgroundColor(Theme.getColor("@message_sent_background"));
            }
        }

        class StatusViewHolder extends ViewHolder {

            MessageInfoItemView mInfoItemView;

            public StatusViewHolder(View itemView) {
                super(itemView);
                mInfoItemView = (MessageInfoItemView) itemView.findViewById(R.id.msg_info_view);
            }
        }

        class HeaderViewHolder extends ViewHolder {

            TextView mHeaderView;
            ImageView mStatusIcon;

            public HeaderViewHolder(View itemView, String text, int color) {
                super(itemView);
                mStatusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
                mHeaderView = (TextView) itemView.findViewById(R.id.header_view);
                mHeaderView.setText(text);
                Drawable readStatus = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_18px);
                // Only a positive color is applied, so with the delivered header's -1 its icon
                // keeps the drawable's own color.
                if (color > 0) {
                    DrawableUtil.setDrawableColor(readStatus, color);
                }
                mStatusIcon.setImageDrawable(readStatus);
            }
        }

        class FooterViewHolder extends ViewHolder {

            TextView mFooterView;

            public FooterViewHolder(View itemView, String text) {
                super(itemView);
                mFooterView = (TextView) itemView.findViewById(R.id.footer_view);
                mFooterView.setText(text);
            }
        }
    }

    /**
     * One list row: headers and footers carry only text, while read and delivered rows carry only
     * a remote user.
     */
    public static class StatusItem {
        public static final int VIEW_TYPE_HEADER_READ = 0;
        public static final int VIEW_TYPE_HEADER_DELIVERED = 1;
        public static final int VIEW_TYPE_FOOTER = 2;
        public static final int VIEW_TYPE_READ = 3;
        public static final int VIEW_TYPE_DELIVERED = 4;
        private final RemoteUser mRemoteUser;
        private final String mViewText;
        private final int mViewType;

        public StatusItem(RemoteUser remoteUser, String viewText, int viewType) {
            mRemoteUser = remoteUser;
            mViewText = viewText;
            mViewType = viewType;
        }

        public RemoteUser getRemoteUser() {
            return mRemoteUser;
        }

        public String getViewText() {
            return mViewText;
        }

        public int getViewType() {
            return mViewType;
        }

    }
}
