/*
 * Supplies the rows of a recent-conversations list by putting two sources into one position range.
 * Chat and header items taken from a supplied list come first, and contacts served by the contact
 * loader follow them. getView reuses a row holder stored in the row's tag and binds it by item
 * type: 1 is chat, 2 is contact and 3 is header. It then applies the check state held in a set of
 * checked positions. The holder is also a Glide bitmap target, so a contact photo loaded into it
 * replaces the default avatar. Until setItems runs, no chat or header rows are counted.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.MessageItem;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;

/**
 * This adapter is a container for all the objects that appear as list items in the recent conversations list.
 * <p>
 * It manages message items (chat items), section header items and contact items.
 */
public class RecentConversationAdapter extends BaseAdapter {
    private static final int PREFETCH_SIZE = 10;
    /**
     * Holds adapter positions, not item identities, so after the list changes a checked position
     * may point to a different item. getItemsToSend returns this same set, and callers see its
     * live contents.
     */
    private final HashSet<Integer> mItemsToSend = new HashSet<Integer>();
    private final Listener mListener;
    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final ContactLoader mContactLoader;
    /**
     * This is the full item list. Only its chat and header entries are kept in mNonContactItems,
     * because contacts come from mContactLoader instead.
     */
    private ArrayList<RCItem> mRCItemList;
    /**
     * Null means there are no chat or header rows, and getNonContactItemsSize treats that as zero.
     */
    private ArrayList<RCItem> mNonContactItems;
    /**
     * When this is non-empty, the matching part of each contact name is highlighted.
     */
    private String mSearchString;

    /**
     * mNonContactItems starts as null here, so getCount reports only loader contacts until
     * setItems is called.
     */
    public RecentConversationAdapter(ArrayList<RCItem> RCItemList, LayoutInflater inflater, ImageLoader glideProvider, ContactLoader contactLoader, Listener listener) {
        mRCItemList = RCItemList;
        mInflater = inflater;
        mImageLoader = glideProvider;
        mContactLoader = contactLoader;
        mListener = listener;
    }

    /**
     * mRCItemList must be assigned before setNonContactItems, because that method reads the field
     * rather than its argument.
     */
    public void setItems(ArrayList<RCItem> items) {
        mRCItemList = items;
        setNonContactItems(items);
        mContactLoader.reloadContacts();
    }

    /**
     * Filter the non contact items (Chat items and headers)
     */
    private void setNonContactItems(@Nullable ArrayList<RCItem> items) {
        if (items == null || items.isEmpty()) {
            mNonContactItems = null;
            return;
        }

        mNonContactItems = new ArrayList<RCItem>();

        // Keeps types 3 and 1 in their original relative order and drops every other type, such as
        // type-2 contacts.
        for (int i = 0; i < mRCItemList.size(); ++i) {
            if (mRCItemList.get(i).getRCItemType() == 3) { // header
                mNonContactItems.add(mRCItemList.get(i));
            } else if (mRCItemList.get(i).getRCItemType() == 1) { // chat
                mNonContactItems.add(mRCItemList.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        // With 3 chat or header items and 5 loader contacts this returns 8.
        return mContactLoader.getCount() + getNonContactItemsSize();
    }

    private int getNonContactItemsSize() {
        return mNonContactItems == null ? 0 : mNonContactItems.size();
    }

    /**
     * The loader filters its contacts, and notifyDataSetChanged makes the list re-read the contact
     * positions.
     */
    public void searchContacts(@Nullable String filter, @Nullable Integer limit) {
        mContactLoader.searchContacts(filter, limit);
        notifyDataSetChanged();
    }

    @Override
    public RCItem getItem(int position) {
        // With 3 non-contact items, position 1 returns mNonContactItems.get(1). Position 4 returns
        // the loader contact at index 4 - 3 = 1.
        int listContactItemOffset = getNonContactItemsSize();
        if (position >= listContactItemOffset) {
            // Is a contact item
            Contact contact = mContactLoader.getItem(position - listContactItemOffset).contact;
            // Each call wraps the contact in a new RCItem, so the result is never the same
            // instance twice.
            return new RCItem(contact);
        } else {
            // Is a message or header item
            return mNonContactItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        RCItemViewHolder rcItemViewHolder;
        View view;

        // A fresh row is inflated only when no recycled view is given. Otherwise the holder is
        // recovered from the tag that its constructor set.
        if (convertView == null) {
            rcItemViewHolder = new RCItemViewHolder(mInflater);
            view = rcItemViewHolder.rootView;
        } else {
            rcItemViewHolder = (RCItemViewHolder) convertView.getTag();
            view = convertView;
        }

        RCItem rcItem = getItem(position);
        // The bound position is stored so handleCheckStateChanged can key the check set by it.
        rcItemViewHolder.position = position;

        if (rcItem == null) {
            return view;
        }

        final View itemRootView = view;
        int type = rcItem.getRCItemType();
        // Each branch sets the visibility of both itemView and headerView, because a recycled row
        // may still show the previous type's layout. An unlisted type leaves the row as it was
        // last bound.
        switch (type) {
            case 2: // contact
                setContact(rcItemViewHolder, rcItem);
                rcItemViewHolder.itemView.setOnClickListener((v) -> {
                    if (mListener != null) {
                        mListener.onRCItemClicked(rcItem, itemRootView, position);
                    }
                });
                break;
            case 1: // chat
                setMessageEvent(rcItemViewHolder, rcItem);
                rcItemViewHolder.itemView.setOnClickListener((v) -> {
                    if (mListener != null) {
                        mListener.onRCItemClicked(rcItem, itemRootView, position);
                    }
                });
                break;
            case 3: // header
                rcItemViewHolder.itemView.setVisibility(View.GONE);
                rcItemViewHolder.headerView.setText(rcItem.getHeaderText());
                rcItemViewHolder.headerView.setVisibility(View.VISIBLE);
                break;
        }

        // Check state is reapplied on every bind because recycled rows carry the icons of their
        // last position.
        if (mItemsToSend.contains(Integer.valueOf(position))) {
            rcItemViewHolder.checkIcon.setVisibility(View.VISIBLE);
            rcItemViewHolder.contactImageView.setVisibility(View.INVISIBLE);
        } else {
            rcItemViewHolder.checkIcon.setVisibility(View.INVISIBLE);
            rcItemViewHolder.contactImageView.setVisibility(View.VISIBLE);
        }

        // A tap on the avatar area gives the same callback as a tap on the row.
        rcItemViewHolder.userPhotoContainer.setOnClickListener((v) -> {
            if (mListener != null) {
                mListener.onRCItemClicked(rcItem, itemRootView, position);
            }
        });

        return view;
    }

    /**
     * iconView is shown and contactImageView hidden before the null check. A null contact
     * therefore returns with those set, while item and header visibility keep their recycled
     * values.
     */
    private void setContact(RCItemViewHolder holder, RCItem rcItem) {
        holder.iconView.setVisibility(View.VISIBLE);
        holder.contactImageView.setVisibility(View.GONE);

        Contact contact = rcItem.getContact();
        if (contact == null) {
            return;
        }

        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(mSearchString)) {
            CharSequence contactName = Utils.highlightSearchString(mSearchString, contact.getDisplayName());
            holder.contactName.setText(contactName);
        } else {
            holder.contactName.setText(contact.getDisplayName());
        }

        holder.messageText.setVisibility(View.GONE);
        // The default avatar is always set first. A photo load that finishes later replaces it
        // through the holder's onResourceReady.
        setDefaultDrawable(contact, holder);

        // Contacts without an id keep the default avatar and skip photo loading.
        if (contact.getContactId() == null) {
            return;
        }

        File photoPath = contact.getPhotoPath();
        if (photoPath != null) {
            // The holder itself is the target, so the decoded bitmap lands in iconView.
            mImageLoader.asBitmap()
                    .load(photoPath)
                    .into(holder);
        }
    }

    private void setDefaultDrawable(Contact contact, RCItemViewHolder holder) {
        Drawable defaultAvatarDrawable = DrawableUtil.getDefaultAvatarForContact(contact);
        setIconDrawable(holder, defaultAvatarDrawable);
    }

    private static void setIconDrawable(RCItemViewHolder holder, Drawable drawable) {
        holder.iconView.setImageDrawable(drawable);
        holder.iconView.setVisibility(View.VISIBLE);
    }

    private void setMessageEvent(RCItemViewHolder holder, RCItem rcItem) {
        // Chat items must carry a MessageItem, or requireNonNull throws NullPointerException.
        MessageItem messageItem = Objects.requireNonNull(rcItem.getMessageItem());

        // A stream with no message event shows empty preview text.
        String lastMessage = Optional.ofNullable(messageItem.getMessageEvent()).map(MessageUtil::getMessageText).orElse("");

        holder.iconView.setVisibility(View.GONE);
        holder.contactImageView.setVisibility(View.VISIBLE);

        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);

        holder.messageText.setText(lastMessage);

        EventStream stream = messageItem.getEventStream();
        String name = MessageUtil.getChatName(stream);
        holder.contactName.setText(name);

        // Group avatars are loaded from the stream's avatar path without disk caching, and show a
        // placeholder built from the chat name. Other streams are handled by
        // loadEventStreamDrawables.
        if (MessageUtil.isGroup(stream)) {
            mImageLoader
                    .load(stream.getAvatarPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .placeholder(AvatarDrawable.getDefaultGroupImage(name, name))
                    .circleCrop()
                    .into(holder.contactImageView);
        } else {
            mImageLoader.loadEventStreamDrawables(stream, holder.contactImageView);
        }
    }

    /**
     * The view passed in must be a row root created by RCItemViewHolder, because its tag is cast
     * to the holder.
     */
    public void handleCheckStateChanged(View layout) {
        RCItemViewHolder rcItemViewHolder = (RCItemViewHolder) layout.getTag();
        handleCheckStateChanged(rcItemViewHolder);
    }

    /**
     * Membership of the holder's position decides both the icon swap and whether the position is
     * removed or added. Two calls on the same row therefore return it to its first state.
     */
    public void handleCheckStateChanged(RCItemViewHolder holder) {
        if (mItemsToSend.contains(Integer.valueOf(holder.position))) {
            holder.checkIcon.setVisibility(View.GONE);
            holder.contactImageView.setVisibility(View.VISIBLE);
            mItemsToSend.remove(Integer.valueOf(holder.position));
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
            mItemsToSend.add(Integer.valueOf(holder.position));
        }
    }

    /**
     * @return the positions of the items checked to send to
     */
    public HashSet<Integer> getItemsToSend() {
        return mItemsToSend;
    }

    /**
     * This replaces the list without rebuilding mNonContactItems, so the shown chat and header
     * rows do not change until setItems is called.
     */
    public void setRCItemList(ArrayList<RCItem> itemList) {
        mRCItemList = itemList;
    }

    /**
     * Nothing is notified here. The highlight applies to contact rows bound after this call.
     */
    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    public interface Listener {
        void onRCItemClicked(RCItem rcItem, View view, int position);
    }

    /**
     * Inner ViewHolder class that manages all the views that can be shown in an item
     */
    public static class RCItemViewHolder extends CustomTarget<Bitmap> {

        /**
         * This is the inflated row. Its tag points back to this holder, so recycled views and
         * handleCheckStateChanged can find it.
         */
        View rootView;
        TextView headerView;
        MultiImageView contactImageView;
        TextView contactName;
        TextView messageText;
        RelativeLayout itemView;
        ContactCircleView iconView;
        View userPhotoContainer;
        ImageView checkIcon;

        /** this field contains the position of the View in the List - managed by a Adapter */
        int position;

        public RCItemViewHolder(LayoutInflater inflater) {
            rootView = inflater.inflate(R.layout.recent_conversation_item, null, false);
            rootView.setTag(this); // Lets the adapter get this holder back from a recycled view
            headerView = rootView.findViewById(R.id.rc_item_section_name);
            contactImageView = rootView.findViewById(R.id.user_photo_icon);
            contactName = rootView.findViewById(R.id.contact_name);
            messageText = rootView.findViewById(R.id.message_text);
            itemView = rootView.findViewById(R.id.item);
            iconView = rootView.findViewById(R.id.contact_icon);
            userPhotoContainer = rootView.findViewById(R.id.contact_icon_layout);
            checkIcon = rootView.findViewById(R.id.user_photo_check_icon);
        }

        public void setIconBitmap(Bitmap b) {
            iconView.setBitmap(b);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            setIconBitmap(resource);
        }

        /**
         * Nothing is cleared here, so iconView keeps the last bitmap it was given.
         */
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
    }
}
