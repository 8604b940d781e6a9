/*
 * Binds the fragment_contacts layout: a FrameLayout root holding an action button, a contact list,
 * a count label, and a progress block with its message. The inflate overloads inflate the layout,
 * optionally add it to a parent, and pass the root to bind. bind finds all five children by id and
 * fails on the first missing one, so a returned binding has every field set.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.contact.ContactListView;

/**
 * Each field is final and refers to the view that was found when bind ran.
 */
public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton actionButton;

  @NonNull
  public final ContactListView contactListView;

  @NonNull
  public final TextView contactsCountTextView;

  @NonNull
  public final LinearLayout contactsProgressBar;

  @NonNull
  public final TextView contactsProgressBarMsg;

  private FragmentContactsBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton actionButton, @NonNull ContactListView contactListView,
      @NonNull TextView contactsCountTextView, @NonNull LinearLayout contactsProgressBar,
      @NonNull TextView contactsProgressBarMsg) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.contactListView = contactListView;
    this.contactsCountTextView = contactsCountTextView;
    this.contactsProgressBar = contactsProgressBar;
    this.contactsProgressBarMsg = contactsProgressBarMsg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the returned view is the layout root. When attachToParent is
    // true, the root is added to parent afterwards, and parent must then not be null.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup so that, after a break, it names the child that was not found.
    missingId: {
      id = R.id.action_button;
      FloatingActionButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.contactListView;
      ContactListView contactListView = ViewBindings.findChildViewById(rootView, id);
      if (contactListView == null) {
        break missingId;
      }

      id = R.id.contacts_count_text_view;
      TextView contactsCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (contactsCountTextView == null) {
        break missingId;
      }

      // contacts_progress_bar is bound as a LinearLayout, so the layout must declare it as that
      // type or a subclass, or this assignment throws a ClassCastException at runtime.
      id = R.id.contacts_progress_bar;
      LinearLayout contactsProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (contactsProgressBar == null) {
        break missingId;
      }

      id = R.id.contacts_progress_bar_msg;
      TextView contactsProgressBarMsg = ViewBindings.findChildViewById(rootView, id);
      if (contactsProgressBarMsg == null) {
        break missingId;
      }

      // Reached only when all five children exist. The root is cast to FrameLayout, which throws a
      // ClassCastException for any other root type.
      return new FragmentContactsBinding((FrameLayout) rootView, actionButton, contactListView,
          contactsCountTextView, contactsProgressBar, contactsProgressBarMsg);
    }
    // Reports the missing view by its resource name rather than by the raw id number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
