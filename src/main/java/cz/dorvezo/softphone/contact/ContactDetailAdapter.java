/*
 * Turns one Contact into a flat list of detail rows for a RecyclerView built on
 * DetailActivityAdapter. The constructor reads the contact once, in a fixed order: phones, emails,
 * URLs, company, department, job title, nickname, birthday, addresses, notes. Rows of the same
 * type therefore sit next to each other, and the divider logic depends on that. Phone, email and
 * URL rows get clickable bindings with action icons; the other rows show only a label and text.
 * Taps, double taps and long presses reach performAction through each holder's GestureDetector,
 * which dials, sends mail, opens a link or opens a map, depending on the row type.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailAdapter extends DetailActivityAdapter<ContactDetailAdapter.EntryHolder> {
    /**
     * Row type codes kept in ContactEntry.type; binding, gesture dispatch and divider placement
     * all switch on them, and the three job rows share one code so they group under one divider
     * pair.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_URL = 3;
    public static final int TYPE_JOB_INFO = 4;
    public static final int TYPE_ADDRESS = 5;
    public static final int TYPE_BIRTHDAY = 6;
    public static final int TYPE_NOTES = 7;
    public static final int TYPE_NICK_NAME = 8;

    /**
     * Dial actions shown as icons on phone rows for ordinary numbers; the smart list below is used
     * instead when Instance.Contacts.Smart.find matches the number.
     */
    private final ArrayList<DialAction> mItemDialActions;
    private final ArrayList<DialAction> mSmartItemDialActions;
    private final ArrayList<ContactEntry> mEntries;
    private final Contact mContactData;
    /**
     * Theme colour read once; it tints action icons for ordinary numbers and the single email/web
     * icon.
     */
    private final int mColorCode;

    public ContactDetailAdapter(Context context, Contact contact) {
        super(context);

        mContactData = contact;

        mEntries = new ArrayList<>();

        mColorCode = Theme.getColor("@contact_detail_number_color");

        // For phone rows, data holds the entry's cUri, while the fourth argument, the
        // human-readable form of entry.uri, goes into the uri field. Binding shows that text and
        // uses data for the smart lookup and the action icons.
        for (Contact.Entry entry: mContactData.getPhones()) {
            // A null or empty label falls back to the localized default, here "phone"; emails and
            // URLs below do the same with their own defaults.
            String label = TextUtils.isEmpty(entry.label) ? context.getString(R.string.phone) : entry.label;
            final ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(entry.uri);
            mEntries.add(new ContactEntry(TYPE_PHONE, entry.cUri, label, resolvedPeerAddress.getHumanReadable()));
        }
        for (Contact.Entry entry: mContactData.getEmails()) {
            String label = TextUtils.isEmpty(entry.label) ? context.getString(R.string.email) : entry.label;
            mEntries.add(new ContactEntry(TYPE_EMAIL, entry.cUri, label));
        }
        for (Contact.Entry entry: mContactData.getUrls()) {
            String label = TextUtils.isEmpty(entry.label) ? context.getString(R.string.cd_website) : entry.label;
            mEntries.add(new ContactEntry(TYPE_URL, entry.cUri, label));
        }

        String company = mContactData.getCompany();
        // Company is skipped when empty or when it equals the display name exactly, so a contact
        // whose display name is the company itself gets no company row.
        if (!TextUtils.isEmpty(company) && !TextUtils.equals(company, mContactData.getDisplayName())) {
            mEntries.add(new ContactEntry(TYPE_JOB_INFO, company, context.getString(R.string.contact_company)));
        }

        String department = mContactData.getDepartment();
        if (!TextUtils.isEmpty(department)) {
            mEntries.add(new ContactEntry(TYPE_JOB_INFO, department, context.getString(R.string.contact_department)));
        }

        String jobTitle = mContactData.getJobTitle();
        if (!TextUtils.isEmpty(jobTitle)) {
            mEntries.add(new ContactEntry(TYPE_JOB_INFO, jobTitle, context.getString(R.string.contact_job_title)));
        }

        String nickName = mContactData.getNickName();
        if(!TextUtils.isEmpty(nickName)) {
            mEntries.add(new ContactEntry(TYPE_NICK_NAME, nickName, context.getString(R.string.nickname)));
        }

        String birthday = mContactData.getBirthday();
        if (!TextUtils.isEmpty(birthday)) {
            mEntries.add(new ContactEntry(TYPE_BIRTHDAY, birthday, context.getString(R.string.contact_birthday)));
        }

        List<Contact.AddressEntry> addressEntries = mContactData.getAddress();
        // Only the address list is null-checked; every address becomes a row whose label is the
        // entry label formatted into the contact_address string.
        if (addressEntries != null) {
            for (Contact.AddressEntry entry : addressEntries) {
                mEntries.add(new ContactEntry(TYPE_ADDRESS, entry.address, context.getString(R.string.contact_address, entry.label)));
            }
        }

        String notes = mContactData.getNotes();
        if (!TextUtils.isEmpty(notes)) {
            mEntries.add(new ContactEntry(TYPE_NOTES, notes, context.getString(R.string.contact_notes)));
        }

        // Both action lists are loaded once here and stay fixed for the adapter's lifetime.
        mItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActions);
        mSmartItemDialActions  = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActionsSmart);
    }

    /**
     * Holders are recycled, so a holder that last showed a phone, email or URL row must have its
     * clickability and action icons reset here. INVISIBLE keeps the flag's layout space, where
     * GONE would drop it.
     */
    private void bindMiscHolder(ContactEntry entry, EntryHolder holder) {
        holder.label.setText(entry.label);
        holder.content.setText(entry.data);

        holder.actionsView.setVisibility(View.GONE);
        holder.flagView.setVisibility(View.INVISIBLE);
        holder.itemView.setClickable(false);
    }

    /**
     * Shared binding for phone, email and URL rows; the actions view is refilled per type because
     * a recycled holder may carry icons from another row type.
     */
    private void bindUriHolder(ContactEntry entry, EntryHolder holder) {
        holder.itemView.setClickable(true);

        holder.label.setText(entry.label);
        final String data = entry.data;

        switch (entry.type) {
            case TYPE_PHONE: {
                // Shows the human-readable number kept in uri, while data, the cUri, drives the
                // lookup and actions below.
                holder.content.setText(entry.uri);

                // A smart number changes three things at once: the text colour, the icon tint and
                // which dial action list is used.
                boolean isSmart = Instance.Contacts.Smart.find(data) != null;
                if (isSmart) {
                    holder.content.setTextColor(Theme.getColorInt("@contact_smart"));
                }

                // Per-row action icons appear only when the contact has two or more phone numbers;
                // with one number the actions view is hidden.
                if (mContactData.getPhones().size() < 2) {
                    holder.actionsView.setVisibility(View.GONE);
                } else {
                    Utils.addActionViews(holder.actionsView, data, isSmart,
                            isSmart ? mSmartItemDialActions : mItemDialActions,
                            mInflater,
                            R.layout.contact_detail_list_action,
                            isSmart ? Theme.getColorInt("@contact_smart") : mColorCode,
                            "contact_detail_list"
                    );
                }

                // The flag becomes visible only when the number resolves to a country and a
                // drawable exists for that country's Olympic code.
                final ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(data);
                if (resolvedPeerAddress.isCountryResolved()) {
                    Drawable drawable = Utils.getSmartContactDrawable(resolvedPeerAddress.getCountryOlympicCode());
                    if (drawable != null) {
                        holder.flagView.setImageDrawable(drawable);
                        holder.flagView.setVisibility(View.VISIBLE);
                    }
                }

                break;
            }
            case TYPE_EMAIL: {
                holder.content.setText(data);

                // Email rows show no flag and exactly one action icon, which calls sendEmail with
                // this row's address.
                holder.flagView.setVisibility(View.INVISIBLE);
                //Adding email on click icon
                View.OnClickListener clickListener = view -> sendEmail(data);

                addSingleActionView(
                        holder.actionsView,
                        R.drawable.ic_email_white_24px,
                        clickListener
                );

                break;
            }
            case TYPE_URL: {
                holder.content.setText(data);

                holder.flagView.setVisibility(View.INVISIBLE);
                //Add url web on click icon
                View.OnClickListener clickListener = view -> openUrl(data);

                // The URL row's single icon opens the link through openUrl, including its scheme
                // fallback.
                addSingleActionView(
                        holder.actionsView,
                        R.drawable.web,
                        clickListener
                );
                break;
            }
        }
    }

    /**
     * Reuses the first child of the actions layout, inflating one only when the layout is empty,
     * then hides any further children. For example, a recycled phone row with three dial icons
     * keeps child 0 for the email icon and hides children 1 and 2.
     */
    private void addSingleActionView(LinearLayout actionsView, int drawableResId, View.OnClickListener clickListener) {
        if (actionsView.getChildCount() == 0) {
            mInflater.inflate(R.layout.contact_detail_list_action, actionsView);
        }
        ImageView actionView = (ImageView)actionsView.getChildAt(0);
        actionView.setVisibility(View.VISIBLE);

        Drawable drawable = AndroidUtil.getDrawable(drawableResId);
        actionView.setImageDrawable(drawable);
        DrawableUtil.setDrawableColor(drawable, mColorCode);

        actionView.setOnClickListener(clickListener);

        for(int i = 1; i < actionsView.getChildCount(); i++) {
            actionsView.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * A null entry is ignored, which covers gestures on a holder that was never bound. Only phone
     * rows use actionSet: the uri text goes to Utils.performCallAction with source tag
     * "contact_detail". Job, nickname, birthday and notes rows do nothing.
     */
    private void performAction(ContactEntry entry, DialActionSet actionSet) {
        if (entry == null) {
            return;
        }
        switch (entry.type) {
            case TYPE_PHONE:
                Utils.performCallAction(entry.uri, actionSet, "contact_detail", null);
                break;
            case TYPE_EMAIL:
                sendEmail(entry.data);
                break;
            case TYPE_URL:
                openUrl(entry.data);
                break;
            case TYPE_ADDRESS:
                openAddress(entry.data);
                break;
        }
    }

    /**
     * Wraps one dial action into a DialActionSet. The isUriType check admits only phone, email and
     * URL rows, so address rows are excluded even though performAction handles them.
     */
    private void performCallActionForNumber(DialAction dialAction, ContactEntry entry) {
        if (entry != null && isUriType(entry)) {
            performAction(entry, DialActionSet.dialActionSetForDialAction(dialAction));
        }
    }

    /**
     * SENDTO with a bare mailto: URI limits handlers to email apps, and the address travels in
     * EXTRA_EMAIL. The activity starts only when some app resolves the intent, which avoids
     * ActivityNotFoundException.
     */
    private void sendEmail(String email) {
        if (email == null)
            return;
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});

        Context context = AndroidUtil.getContext();
        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(sendIntent);
        }
    }

    public void openUrl(String url) {
        if (url == null) {
            return;
        }
        if (url.indexOf(':') < 0) { //no scheme delimiter added
            url = "http://" + url;
        }

        Intent urlintent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(url));

        Context context = AndroidUtil.getContext();
        if (urlintent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(urlintent);
        }
    }

    /**
     * Builds a geo URI that searches by text at coordinates 0,0; for example "Main St 1" becomes
     * "geo:0,0?q=Main St 1". It starts only when an app can handle it.
     */
    public void openAddress(String address) {
        if (address == null) {
            return;
        }
        String https = "geo:0,0?q=";
        address = https + address;
        Intent urlintent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(address));

        Context context = AndroidUtil.getContext();
        if (urlintent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(urlintent);
        }
    }

    @Override
    public EntryHolder onCreateEntryViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View inflated = mInflater.inflate(R.layout.contact_detail_row, parent, false);
        return new EntryHolder(inflated);
    }

    @Override
    protected void onBindEntryViewHolder(EntryHolder holder, int position) {
        ContactEntry entry = mEntries.get(position);
        holder.entry = entry;
        if (isUriType(entry))
            bindUriHolder(entry, holder);
        else
            bindMiscHolder(entry, holder);

        // The bottom divider shows where the next row changes type, but never on the first or last
        // row. For types [PHONE, PHONE, EMAIL], position 1 shows it (next is EMAIL) and position 2
        // does not (last row).
        boolean bottomDivider = position > 0 && position < mEntries.size() - 1 &&
                mEntries.get(position + 1).type != entry.type;

        // The top divider shows on the first row and wherever the type changes from the previous
        // row. In [PHONE, PHONE, EMAIL], positions 0 and 2 show it and position 1 does not.
        boolean showTopDivider = !(position != 0 && mEntries.get(position - 1).type == entry.type);


        holder.topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.GONE);

        holder.bottomDivider.setVisibility(bottomDivider ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getEntriesCount() {
        return mEntries.size();
    }

    /**
     * Phone, email and URL rows are the ones bound with clickable action icons; every other type
     * is a plain row.
     */
    private boolean isUriType(ContactEntry entry) {
        switch (entry.type) {
            case TYPE_PHONE:
            case TYPE_EMAIL:
            case TYPE_URL:
                return true;
        }
        return false;
    }

    /**
     * One detail row: type is the row code, data is what actions act on, and label is the caption.
     * uri is the display text for phone rows and an empty string for all other rows.
     */
    public static class ContactEntry{
        public int type;
        public String data;
        private final String uri;
        private final String label;

        public ContactEntry(int type, String data, String label) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.uri = "";
        }

        public ContactEntry(int type, String data, String label, String uri) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.uri = uri;
        }
    }

    /**
     * Looks up its child views once and attaches one gesture detector per holder. The listener
     * reads the entry field at gesture time, so it follows each new binding.
     */
    public class EntryHolder extends RecyclerView.ViewHolder {
        TextView content;
        TextView label;
        ImageView flagView;
        View topDivider;
        View bottomDivider;
        LinearLayout actionsView;

        ContactEntry entry;

        public EntryHolder(View itemView) {
            super(itemView);

            content = itemView.findViewById(R.id.txt_content);
            label = itemView.findViewById(R.id.txt_label);
            flagView = itemView.findViewById(R.id.flag);
            topDivider = itemView.findViewById(R.id.top_divider);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
            actionsView = itemView.findViewById(R.id.contact_actions);

            // Long press, single tap and double tap each pass their own DialActionSet to
            // performAction; the long press returns true to mark the gesture consumed.
            new GestureDetector("Contact detail", new GestureDetector.GestureListener() {
                @Override
                public boolean onLongClick(View v) {
                    performAction(entry, DialActionSet.dialActionSetForLongPress());
                    return true;
                }

                @Override
                public void onClick(View v) {
                    performAction(entry, DialActionSet.dialActionSetForSingleTap());
                }

                @Override
                public void onDoubleClick(View v) {
                    performAction(entry, DialActionSet.dialActionSetForDoubleTap());
                }

            }).setToView(itemView);
        }
    }

}
