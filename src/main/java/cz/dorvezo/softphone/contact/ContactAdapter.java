/*
 * Backs a ListView from a ContactLoader, which owns the rows, their order and the section index;
 * the adapter turns each row into a header or a contact view. Contact views are reused, and a
 * holder in the view's tag keeps the contact currently bound, which the click handlers and the
 * asynchronous avatar load read to act on the right row. Taps on a contact are sorted by a gesture
 * detector into single, double and long press and forwarded to one listener.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.GestureDetector;

/**
 * The rows of a contact list as the {@link ContactLoader} loads them: section headers and contacts
 * with their pictures, and where actions show, a button that calls the contact's first number.
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * The gesture that hit a contact row, as passed to OnContactClicked.
	 */
	public enum ClickType {
		SingleTapConfirmed, DoubleTap, LongPress
	}

	public interface OnContactClicked {
		void onContactClicked(Contact contact, ClickType clickType);
	}

	/**
	 * View types for ListView recycling; getViewTypeCount must stay equal to the number of these.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_CONTACT = 1;

	private final LayoutInflater mInflater;
	private final LifecycleOwner mLifecycleOwner;
	private final ImageLoader mImageLoader;
	private final ContactLoader mContactLoader;
	/**
	 * Starts as true; changing it redraws all rows so the call buttons appear or vanish.
	 */
	private boolean mShowActions = true;
	private OnContactClicked mOnContactClicked;

	public ContactAdapter(Context context, LifecycleOwner lifecycleOwner, ImageLoader imageLoader, ContactLoader contactLoader) {
		mInflater = LayoutInflater.from(context);
		mLifecycleOwner = lifecycleOwner;
		mImageLoader = imageLoader;
		mContactLoader = contactLoader;
	}

	public void setShowActions(boolean showActions) {
		mShowActions = showActions;
		notifyDataSetChanged();
	}

	public void setOnContactClicked(OnContactClicked onContactClicked) {
		mOnContactClicked = onContactClicked;
	}

	public ContactLoader getContactLoader() {
		return mContactLoader;
	}

	@Override
	public int getCount() {
		return mContactLoader.getCount();
	}

	@Override
	public ContactLoader.Item getItem(int position) {
		return mContactLoader.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id follows a row's place in the list, not its contact.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers and contacts must report different types, or ListView could hand a contact view
		// to a header row and the TextView cast would fail.
		return getItem(position).isHeader ? TYPE_HEADER : TYPE_CONTACT;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected or clicked.
		return !getItem(position).isHeader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactLoader.Item item = getItem(position);
		if (item.isHeader) {
			// A recycled view of the header type is the inflated TextView itself, hence the cast.
			final TextView header = convertView != null ? (TextView) convertView
					: (TextView) mInflater.inflate(R.layout.contact_section_header, parent, false);
			header.setText(item.text);
			return header;
		}
		final View view = convertView != null ? convertView : newContactView(parent);
		// Every contact view got its holder in newContactView, and view types keep header views
		// out of here, so the tag is a ContactHolder.
		final ContactHolder holder = (ContactHolder) view.getTag();
		// Bind the contact first: the button handler, the gestures and the avatar callback read it
		// from the holder.
		holder.contact = item.contact;
		holder.name.setText(item.contact.getDisplayName());
		// The call button shows only when actions are on and the contact has a number to call.
		holder.call.setVisibility(mShowActions && item.contact.getFirstPhone() != null ? View.VISIBLE : View.GONE);
		// The default avatar goes in at once, so a reused row does not keep the previous contact's
		// photo while the real one loads.
		holder.avatar.setImageDrawable(DrawableUtil.getDefaultAvatarForContact(item.contact));
		if (item.contact.getPhotoPath() != null) {
			final Contact contact = item.contact;
			mImageLoader.loadContactAvatar(contact, false, bitmap -> {
				// The callback can arrive after the row was reused for another contact or after
				// the owner went away; the picture is applied only if the holder still shows this
				// contact and the lifecycle is at least CREATED.
				if (bitmap != null && holder.contact == contact
						&& mLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
					holder.avatar.setImageDrawable(AvatarDrawable.getDrawableFromBitmap(bitmap));
			});
		}
		return view;
	}

	/**
	 * Wires the listeners once per inflated view; they read holder.contact at tap time, so they
	 * stay correct after the view is rebound to another contact.
	 */
	private View newContactView(ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.contact_item, parent, false);
		final ContactHolder holder = new ContactHolder(view);
		view.setTag(holder);
		holder.call.setOnClickListener(v -> {
			// Reads the number at tap time from the contact the row shows now; nothing happens if
			// it has none.
			final Contact.Entry phone = holder.contact.getFirstPhone();
			if (phone != null)
				Utils.performCallAction(phone.uri, DialActionSet.dialActionSetForSingleTap(), "contact_list", null);
		});
		// One detector tells single, double and long taps apart; the long press returns true to
		// consume the event.
		new GestureDetector("Contact item", new GestureDetector.GestureListener() {
			@Override
			public void onClick(View v) {
				onContactClicked(holder.contact, ClickType.SingleTapConfirmed);
			}

			@Override
			public void onDoubleClick(View v) {
				onContactClicked(holder.contact, ClickType.DoubleTap);
			}

			@Override
			public boolean onLongClick(View v) {
				onContactClicked(holder.contact, ClickType.LongPress);
				return true;
			}
		}).setToView(view);
		return view;
	}

	/**
	 * Drops the event when no listener is set or the row has no contact bound.
	 */
	private void onContactClicked(Contact contact, ClickType clickType) {
		if (mOnContactClicked != null && contact != null)
			mOnContactClicked.onContactClicked(contact, clickType);
	}

	@Override
	public Object[] getSections() {
		// The section index comes straight from the loader, so sections and positions match the
		// rows it serves.
		return mContactLoader.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mContactLoader.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mContactLoader.getSectionForPosition(position);
	}

	/**
	 * Views of one contact row plus the contact it currently shows; the contact changes on every
	 * rebind while the views stay.
	 */
	private static class ContactHolder {
		final ImageView avatar;
		final TextView name;
		final ImageView call;
		Contact contact;

		ContactHolder(View view) {
			avatar = view.findViewById(R.id.contact_item_avatar);
			name = view.findViewById(R.id.contact_item_name);
			call = view.findViewById(R.id.contact_item_call);
		}
	}
}
