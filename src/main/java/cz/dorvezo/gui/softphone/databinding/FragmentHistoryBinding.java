/*
 * Holds the views of the fragment_history layout under a FrameLayout root: an empty-state text
 * view, a floating action button, a HistoryListView and a SwipeRefreshLayout. inflate creates the
 * tree and bind finds the four ids beneath the root, returning them together or throwing on the
 * first absent one.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.history.HistoryListView;

public final class FragmentHistoryBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, so getRoot hands callers a FrameLayout without a cast; the cast in bind
   * enforces that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final FloatingActionButton fabToStartHistory;

  @NonNull
  public final HistoryListView historyList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Every argument is already known to be non-null, since bind is the only caller.
   */
  private FragmentHistoryBinding(@NonNull FrameLayout rootView, @NonNull TextView empty,
      @NonNull FloatingActionButton fabToStartHistory, @NonNull HistoryListView historyList,
      @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.empty = empty;
    this.fabToStartHistory = fabToStartHistory;
    this.historyList = historyList;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true the parent must be non-null, since addView is called on it
    // directly; passing false to the inflater keeps the returned view the layout root.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.fab_to_start_history;
      FloatingActionButton fabToStartHistory = ViewBindings.findChildViewById(rootView, id);
      if (fabToStartHistory == null) {
        break missingId;
      }

      id = R.id.history_list;
      HistoryListView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      // Searching from the root covers nested views too, so this lookup works wherever the refresh
      // layout sits below the root.
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after the four lookups succeed, so a root of another
      // type passes them and then fails with ClassCastException.
      return new FragmentHistoryBinding((FrameLayout) rootView, empty, fabToStartHistory,
          historyList, swipeRefreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
