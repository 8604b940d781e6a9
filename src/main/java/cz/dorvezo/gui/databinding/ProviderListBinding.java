/*
 * Binds the provider_list layout: a LinearLayout root with two buttons for adding accounts, a
 * RecyclerView, a text for the empty state and a SwipeRefreshLayout. bind looks up all five by id
 * once and stores them in final fields. It fails if any one is missing, so a binding that exists
 * always has every view. inflate builds the layout and then calls bind.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.R;

public final class ProviderListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button newGSMAccount;

  @NonNull
  public final Button newSipAccount;

  @NonNull
  public final RecyclerView providerList;

  @NonNull
  public final TextView providerListEmptyText;

  @NonNull
  public final SwipeRefreshLayout providerListSwipeRefresh;

  private ProviderListBinding(@NonNull LinearLayout rootView, @NonNull Button newGSMAccount,
      @NonNull Button newSipAccount, @NonNull RecyclerView providerList,
      @NonNull TextView providerListEmptyText, @NonNull SwipeRefreshLayout providerListSwipeRefresh) {
    this.rootView = rootView;
    this.newGSMAccount = newGSMAccount;
    this.newSipAccount = newSipAccount;
    this.providerList = providerList;
    this.providerListEmptyText = providerListEmptyText;
    this.providerListSwipeRefresh = providerListSwipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProviderListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProviderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with false so the inflated root comes back and can be bound; the parent only lends
    // its layout params.
    View root = inflater.inflate(R.layout.provider_list, parent, false);
    // When true, the parent must not be null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProviderListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and stop at the first missing view; id holds that view's id when
    // the block is left. E.g. if newGSMAccount and newSipAccount are found but the RecyclerView is
    // not, the id is R.id.provider_list and the three views after it are never looked up.
    missingId: {
      id = R.id.new_GSM_account;
      Button newGSMAccount = ViewBindings.findChildViewById(rootView, id);
      if (newGSMAccount == null) {
        break missingId;
      }

      id = R.id.new_sip_account;
      Button newSipAccount = ViewBindings.findChildViewById(rootView, id);
      if (newSipAccount == null) {
        break missingId;
      }

      id = R.id.provider_list;
      RecyclerView providerList = ViewBindings.findChildViewById(rootView, id);
      if (providerList == null) {
        break missingId;
      }

      id = R.id.provider_list_empty_text;
      TextView providerListEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (providerListEmptyText == null) {
        break missingId;
      }

      id = R.id.provider_list_swipe_refresh;
      SwipeRefreshLayout providerListSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (providerListSwipeRefresh == null) {
        break missingId;
      }

      // Reached only after all five views were found; a root that is not a LinearLayout fails at
      // this cast.
      return new ProviderListBinding((LinearLayout) rootView, newGSMAccount, newSipAccount,
          providerList, providerListEmptyText, providerListSwipeRefresh);
    }
    // Only the first missing view is named, even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
