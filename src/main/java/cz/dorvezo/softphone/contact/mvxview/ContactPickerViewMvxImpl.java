/*
 * Builds the contact picker screen: a toolbar with search, a contact list fed by a ContactLoader,
 * an optional source-filter button, and a horizontal strip of chosen participants. User actions
 * such as contact taps, filter choice, search text, participant removal, back and done are passed
 * unchanged to every registered listener, and the view never changes the selection itself. The
 * owner sends the current selection back through onParticipantsChanged, which stores the list
 * shared with the inner adapter and updates the strip and the Done item. onCreateOptionsMenu has
 * to run before search input or menu actions arrive, because it creates the search view and menu
 * items those paths use.
 */
package cz.dorvezo.softphone.contact.mvxview;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.ContactPickerFilters;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.util.ViewUtil;

public class ContactPickerViewMvxImpl extends BaseObservableViewMvx<ContactPickerViewMvx.Listener>
        implements ContactPickerViewMvx, ContactAdapter.OnContactClicked, SearchView.OnQueryTextListener
{
    private final LayoutInflater mInflater;
    private final Toolbar mToolbar;
    /**
     * Button that opens the filter popup; it is hidden unless contactFilters reports multiple
     * sources.
     */
    private final TextView mContactFilter;

    private SearchView mSearchView;
    private MenuItem mMenuItemDone;
    private MenuItem mMenuItemAdd;

    private final RecyclerView mParticipantRecyclerView;
    private final ParticipantPickerAdapter mParticipantsAdapter;
    /**
     * Latest selection from the owner. It is null until onParticipantsChanged first runs, and the
     * adapter reads it for counts and binding.
     */
    private ParticipantList mParticipantsList;

    public ContactPickerViewMvxImpl( LayoutInflater inflater, LifecycleOwner lifecycleOwner,
                                     ImageLoader imageLoader, ContactLoader contactLoader,
                                     ContactPickerFilters contactFilters )
    {
        mInflater = inflater;

        // Inflated without a parent, so root layout params from the XML are not applied.
        setRootView( mInflater.inflate( R.layout.contact_picker, null ) );

        mContactFilter = (TextView) findViewById( R.id.button_contact_filter );

        mToolbar = (Toolbar) findViewById( cz.dorvezo.gui.R.id.toolbar );

        final Resources res = AndroidUtil.getResources();
        mToolbar.setTitle( res.getString( R.string.contact_pick ) );

        ContactListView contactListView = (ContactListView) findViewById( R.id.contactListView );
        ContactAdapter contactAdapter = new ContactAdapter( getContext(), lifecycleOwner, imageLoader, contactLoader );
        // Each loader callback redraws the whole contact list.
        contactLoader.setListener( contactAdapter::notifyDataSetChanged );
        contactAdapter.setShowActions( false );
        contactAdapter.setOnContactClicked( this );
        contactListView.setAdapter( contactAdapter );

        ContactFilter guiFilter = contactLoader.getGuiFilter();

        // When the button is shown, its label starts as the loader's current GUI filter.
        if( contactFilters.isMultipleContactSources() )
        {
            mContactFilter.setVisibility( View.VISIBLE );
            mContactFilter.setText( guiFilter.getLabel() );
            mContactFilter.setOnClickListener( anchor ->
            {
                // A new popup is built on each click, so the menu reflects contactFilters at that
                // moment.
                PopupMenu popupMenu = new PopupMenu( getContext(), anchor );
                contactFilters.populateMenu( popupMenu.getMenu() );
                ViewUtil.API.applyFontToMenu( popupMenu.getMenu(), true );
                popupMenu.setOnMenuItemClickListener( item ->
                {
                    // The menu item id is mapped back to a ContactFilter for the listeners, and
                    // the button then shows the chosen item's text.
                    onContactFilterSelected( contactFilters.filterFromMenuItemId( item.getItemId() ) );
                    mContactFilter.setText( item.toString() );
                    return true;
                } );

                popupMenu.show();
            } );
        }
        else
            mContactFilter.setVisibility( View.GONE );

        mParticipantRecyclerView = (RecyclerView) findViewById( R.id.participants_list_view );
        mParticipantRecyclerView.setHasFixedSize( true );
        LinearLayoutManager mLayoutManager = new LinearLayoutManager( getContext() );
        mLayoutManager.setOrientation( LinearLayoutManager.HORIZONTAL );
        mParticipantRecyclerView.setLayoutManager( mLayoutManager );
        mParticipantsAdapter = new ParticipantPickerAdapter( imageLoader );
        mParticipantRecyclerView.setAdapter( mParticipantsAdapter );

        // No participant list exists yet during construction, so the strip starts hidden until
        // onParticipantsChanged shows it.
        mParticipantRecyclerView.setVisibility( mParticipantsList == null || mParticipantsList.getCount() <= 0
                ? View.GONE
                : View.VISIBLE );
    }

    private void onContactFilterSelected(ContactFilter contactFilter )
    {
        for( ContactPickerViewMvx.Listener listener : getListeners() )
        {
            listener.onContactFilterSelected( contactFilter );
        }
    }

    @Override
    public void onContactClicked( Contact contact, ContactAdapter.ClickType clickType )
    {
        for( ContactPickerViewMvx.Listener listener : getListeners() )
        {
            listener.onContactClicked( contact );
        }
    }

    private void onDeleteParticipantClicked( Participant participant )
    {
        for( ContactPickerViewMvx.Listener listener : getListeners() )
        {
            listener.onDeleteParticipantClicked( participant );
        }
    }

    private void onBackPressed()
    {
        for( ContactPickerViewMvx.Listener listener : getListeners() )
        {
            listener.onBackPressed();
        }
    }

    private void onDoneClicked()
    {
        for( ContactPickerViewMvx.Listener listener : getListeners() )
        {
            listener.onDoneClicked();
        }
    }

    @Override
    public Toolbar getSupportActionBar()
    {
        return mToolbar;
    }

    @Override
    public void setTitle( String title )
    {
        mToolbar.setTitle( title );
    }

    @Override
    public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu )
    {
        inflater.inflate( cz.dorvezo.gui.R.menu.search_menu, menu );

        MenuItem item = menu.findItem( cz.dorvezo.gui.R.id.menu_item_search );
        // The search field is the action view of the search menu item, and this class receives its
        // query changes.
        mSearchView = (SearchView) MenuItemCompat.getActionView( item );
        mSearchView.setOnQueryTextListener( this );
        mSearchView.setSubmitButtonEnabled( false );

        final Resources res = AndroidUtil.getResources();
        final String searchHint = res.getString( cz.dorvezo.gui.R.string.search );
        mSearchView.setQueryHint( searchHint );

        // Found by id inside the search view's own layout; if it is missing, the text keeps its
        // default colours.
        TextView searchTextView = mSearchView.findViewById( cz.dorvezo.gui.R.id.search_src_text );
        if( searchTextView != null )
        {
            searchTextView.setTextColor( Color.WHITE );
            searchTextView.setHintTextColor( Color.WHITE );
        }

        // Done and Add are looked up in the same menu that the search menu was just inflated into.
        mMenuItemDone = menu.findItem( R.id.menu_action_done );
        mMenuItemAdd = menu.findItem( R.id.menu_action_add );
        // Done is visible only when at least one participant is chosen; onParticipantsChanged
        // keeps it in step afterwards.
        mMenuItemDone.setVisible( mParticipantsList != null && mParticipantsList.getCount() > 0 );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Unknown ids return false so the caller can handle those items.
        int id = item.getItemId();
        if( id == android.R.id.home )
        {
            onBackPressed();
        }
        else if( id == R.id.menu_action_done )
        {
            onDoneClicked();
        }
        else if( id == R.id.menu_action_add )
        {
            // Add turns the typed query into a contact via Contact.create and sends it down the
            // same path as a tapped contact. It then clears the query without submitting it.
            onContactClicked( Contact.create( mSearchView.getQuery().toString() ), ContactAdapter.ClickType.SingleTapConfirmed );
            mSearchView.setQuery( "", false );
        }
        else
        {
            return false;
        }

        return true;
    }

    @Override
    public void onParticipantsChanged( ParticipantList participantList )
    {
        // The adapter reads this same field, so replacing it and notifying redraws every
        // participant row.
        mParticipantsList = participantList;

        mParticipantsAdapter.notifyDataSetChanged();

        mParticipantRecyclerView.setVisibility( mParticipantsList.getCount() > 0
                ? View.VISIBLE :
                View.GONE );

        // Null until the options menu exists; onCreateOptionsMenu then reads the stored list to
        // set Done.
        if( mMenuItemDone != null )
            mMenuItemDone.setVisible( mParticipantsList.getCount() > 0 );
    }

    @Override
    public boolean onQueryTextChange( String newText )
    {
        for( ContactPickerViewMvx.Listener listener : getListeners() )
        {
            listener.onSearchQueryChanged( newText );
        }

        // Add is shown only for non-empty text and only once a participant list has been received,
        // even an empty one.
        mMenuItemAdd.setVisible( mParticipantsList != null && !TextUtils.isEmpty( newText ) );

        return true;
    }

    @Override
    public boolean onQueryTextSubmit( String query )
    {
        // Returning false leaves submit to the search view's default handling; the submit button
        // is disabled in onCreateOptionsMenu.
        return false;
    }

    /**
     * Inner, non-static adapter with no data of its own: it reads the enclosing view's
     * mParticipantsList and inflater and forwards delete taps to that view's listeners.
     */
    public class ParticipantPickerAdapter extends RecyclerView.Adapter<ParticipantPickerAdapter.ViewHolder>
    {
        private final ImageLoader mImageLoader;

        public ParticipantPickerAdapter( ImageLoader imageLoader )
        {
            mImageLoader = imageLoader;
        }

        @Override
        public ParticipantPickerAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            // create a new view
            View v = mInflater.inflate( R.layout.participant_picker_view, parent, false );
            return new ParticipantPickerAdapter.ViewHolder( v );
        }

        @Override
        public void onBindViewHolder( ParticipantPickerAdapter.ViewHolder holder, int position )
        {
            // The position indexes straight into the current list, the same list that getItemCount
            // counts.
            Participant participant = mParticipantsList.getParticipant( position );

            // The avatar arrives in a callback; when no bitmap comes back, a default avatar for
            // the contact is shown instead.
            mImageLoader.loadContactAvatar( participant.getContact().getContactId(), false, bitmap ->
            {
                if( bitmap != null )
                {
                    holder.mParticipantView.setImageBitmap( bitmap );
                }
                else
                {
                    Drawable drawable = DrawableUtil.getDefaultAvatarForContact( participant.getContact() );
                    holder.mParticipantView.setImageDrawable( drawable );
                }
            } );

            // The listener is replaced on each bind, so a recycled row always deletes the
            // participant it currently shows.
            holder.mDelParticipantView.setOnClickListener( v -> onDeleteParticipantClicked( participant ) );

            holder.mParticipantName.setText( participant.getContact().getDisplayName() );
        }

        @Override
        public int getItemCount()
        {
            // Returns zero before any list arrives, which keeps the strip empty.
            return mParticipantsList == null ? 0 : mParticipantsList.getCount();
        }

        /**
         * Holds the three views of one participant row so binding needs no findViewById calls.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {

            ImageView mDelParticipantView;
            ImageView mParticipantView;
            TextView mParticipantName;

            public ViewHolder( View itemView )
            {
                super( itemView );
                mDelParticipantView = itemView.findViewById( R.id.delete_participant );
                mParticipantView = itemView.findViewById( R.id.participant_view );
                mParticipantName = itemView.findViewById( R.id.participant_name );
            }
        }
    }
}
