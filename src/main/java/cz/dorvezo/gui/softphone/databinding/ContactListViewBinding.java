/*
 * Binds the contact list screen: a ListView, its swipe-to-refresh wrapper, a "no contacts" text, a
 * progress bar and a reload button. The layout is inflated straight into a caller-supplied parent,
 * which becomes the binding root, and bind then finds the five views by id inside that parent. A
 * missing view produces an exception naming the first id not found.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ContactListViewBinding implements ViewBinding {
  /**
   * Held as plain View because it is the caller's own parent rather than a root created by this
   * layout, so no cast is applied.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ListView contacts;

  @NonNull
  public final SwipeRefreshLayout contactsSwipeRefresh;

  @NonNull
  public final TextView noContacts;

  @NonNull
  public final ProgressBar noContactsPb;

  @NonNull
  public final Button reloadContacts;

  /**
   * Only bind calls this, once all five lookups returned views.
   */
  private ContactListViewBinding(@NonNull View rootView, @NonNull ListView contacts,
      @NonNull SwipeRefreshLayout contactsSwipeRefresh, @NonNull TextView noContacts,
      @NonNull ProgressBar noContactsPb, @NonNull Button reloadContacts) {
    this.rootView = rootView;
    this.contacts = contacts;
    this.contactsSwipeRefresh = contactsSwipeRefresh;
    this.noContacts = noContacts;
    this.noContactsPb = noContactsPb;
    this.reloadContacts = reloadContacts;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactListViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation does not guard at runtime; this makes a null parent fail immediately
    // with the name "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the content to parent because parent is non-null, so no
    // separate addView is needed.
    inflater.inflate(R.layout.contact_list_view, parent);
    // bind searches the parent, so any views already in the parent are searched too.
    return bind(parent);
  }

  @NonNull
  public static ContactListViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Lookups run in order and stop at the first missing view; for example, with contacts found
    // but contacts_swipe_refresh absent, id ends as R.id.contacts_swipe_refresh.
    missingId: {
      id = R.id.contacts;
      ListView contacts = ViewBindings.findChildViewById(rootView, id);
      if (contacts == null) {
        break missingId;
      }

      id = R.id.contacts_swipe_refresh;
      SwipeRefreshLayout contactsSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (contactsSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.no_contacts;
      TextView noContacts = ViewBindings.findChildViewById(rootView, id);
      if (noContacts == null) {
        break missingId;
      }

      id = R.id.no_contacts_pb;
      ProgressBar noContactsPb = ViewBindings.findChildViewById(rootView, id);
      if (noContactsPb == null) {
        break missingId;
      }

      id = R.id.reload_contacts;
      Button reloadContacts = ViewBindings.findChildViewById(rootView, id);
      if (reloadContacts == null) {
        break missingId;
      }

      return new ContactListViewBinding(rootView, contacts, contactsSwipeRefresh, noContacts,
          noContactsPb, reloadContacts);
    }
    // getResourceName gives the full name, so the example above reports a name ending in
    // "id/contacts_swipe_refresh".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
