/*
 * Lists the user's conversations and, while something is typed, the contacts found for it, all in
 * one adapter. onResume and every event change rebuild mConversations from the event store, and
 * showConversations turns that list into rows filtered by the search text. Taps open a
 * conversation, or in share mode check rows, and handShareOn sends the checked ones to the
 * preview. mShare switches the fragment between these two modes and survives the view being
 * recreated.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.message.data.MessageItem;
import cz.dorvezo.softphone.message.data.RCItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The messages tab: the conversations, the one with the newest message first, then the contacts; the search box
 * narrows both, and writing to what it holds starts a conversation with that address. Content shared to the app
 * is sent to the conversations and contacts the user checks here (in {@link PreviewActivity}).
 */
public class MessagesFragment extends HomeFragment implements Listeners.OnEventsChanged, RecentConversationAdapter.Listener, ContactLoader.Listener {
    /**
     * Caps how many contacts the adapter searches for; used only while the search text is not
     * empty.
     */
    private static final int CONTACT_SEARCH_LIMIT = 50;
    /**
     * Lets onSelected find an activation dialog already shown, so selecting the tab again does not
     * add a second one.
     */
    private static final String ACTIVATION_TAG = "activation";

    private RecentConversationAdapter mAdapter;
    private ContactLoader mContactLoader;
    private EditText mSearchView;
    private View mEmptyView;
    private View mShareButton;
    /**
     * Non-null only in share mode: the share button shows, row taps check rows instead of opening
     * them, and handShareOn uses it as the template for the preview intent.
     */
    @Nullable
    private Intent mShare;
    /**
     * Every loaded conversation, unfiltered; showConversations filters a copy per search, so
     * typing needs no new fetch from the store.
     */
    private final List<MessageItem> mConversations = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.messages_fragment, container, false);
        mSearchView = root.findViewById(R.id.messages_search);
        mEmptyView = root.findViewById(R.id.no_conversations);
        // Only contacts with a phone number are loaded, since a contact row is opened and shared
        // through its first phone.
        mContactLoader = new ContactLoader(false, ContactFilterHelper.getCurrentContactFilter(), ContactLoader.ContentFilter.HasPhoneNumber);
        mContactLoader.setListener(this);
        mAdapter = new RecentConversationAdapter(new ArrayList<>(), inflater, ImageLoader.create(inflater.getContext()), mContactLoader, this);
        final ListView list = root.findViewById(R.id.conversations_list);
        list.setAdapter(mAdapter);
        // Each edit only re-filters the loaded conversations and re-runs the contact search;
        // nothing is fetched from the event store.
        mSearchView.addTextChangedListener((TextChangedListener) text -> showConversations());
        root.findViewById(R.id.messages_new).setOnClickListener(v -> writeToSearchedAddress());
        mShareButton = root.findViewById(R.id.messages_share);
        mShareButton.setOnClickListener(v -> handShareOn());
        // share() may run before the view exists, so the button takes its visibility from mShare
        // when the view is created.
        mShareButton.setVisibility(mShare == null ? View.GONE : View.VISIBLE);
        // The registration is handed to disposeWhenDestroyed, which ties its end to the fragment.
        disposeWhenDestroyed(getService(SDKListenersService.class).register(this));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so conversations changed in other screens show when the user
        // comes back.
        reloadConversations();
    }

    /**
     * Messaging of the account is not activated yet: its activation page shows.
     */
    @Override
    public void onSelected() {
        super.onSelected();
        // Does nothing while the fragment is detached or when there is no activation page URL.
        if (!isAdded() || MessageUtil.getActivationPageUrl() == null) {
            return;
        }
        final FragmentManager fragments = getChildFragmentManager();
        // Runs a show() committed earlier but not yet done, so the tag lookup sees it and a quick
        // second selection adds no duplicate dialog.
        fragments.executePendingTransactions();
        if (fragments.findFragmentByTag(ACTIVATION_TAG) == null) {
            new MessageActivationFragment().show(fragments, ACTIVATION_TAG);
        }
    }

    @Override
    public void onEventsChanged(ChangedEvents events, ChangedStreams streams) {
        // The reload is posted to AndroidUtil.handler rather than run on the caller's thread;
        // changes arriving before onCreateView, when mAdapter is still null, are dropped.
        AndroidUtil.handler.post(() -> {
            if (mAdapter != null) {
                reloadConversations();
            }
        });
    }

    @Override
    public void onLoaderItemsChanged() {
        // The contact loader has new data, so the rows showing contacts are drawn again.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * @return the conversations, the one with the newest message first, without the call history and the one left
     * out; a conversation without messages only when it holds a draft
     */
    static List<EventStream> loadConversations(@Nullable EventStream leftOut) {
        final StreamQuery query = new StreamQuery();
        // With a left-out stream the query excludes two keys, the call history and leftOut.key,
        // instead of one.
        query.withoutStreamKeys = leftOut == null ? new String[]{StreamQuery.legacyCallHistoryStreamKey()}
                : new String[]{StreamQuery.legacyCallHistoryStreamKey(), leftOut.key};
        final List<EventStream> streams = new ArrayList<>();
        for (EventStream stream : Instance.Events.fetch(query).streams) {
            // Costs one draft fetch and, without a draft, one message fetch per stream; streams
            // with neither are dropped and the order of the fetch is kept.
            if (getLastMessage(stream) != null) {
                streams.add(stream);
            }
        }
        return streams;
    }

    /**
     * @return the draft of the stream, else its newest message, else null
     */
    @Nullable
    private static MessageEvent getLastMessage(EventStream stream) {
        final Event draft = Instance.Events.fetchDraft(stream.key);
        if (draft != null) {
            // A draft wins over any sent or received message, so a conversation with a draft shows
            // the draft as its last message.
            return (MessageEvent) draft;
        }
        final EventQuery query = new EventQuery();
        query.streamKey = stream.key;
        // Hidden events and events other than messages are skipped; with a limit of 1, the first
        // event the fetch returns is the result.
        query.hidden = false;
        query.eventType = MessageEvent.class;
        final EventPaging paging = new EventPaging();
        paging.limit = 1;
        final EventFetchResult result = Instance.Events.fetch(query, paging);
        return result.events.length == 0 ? null : (MessageEvent) result.events[0];
    }

    private void reloadConversations() {
        // getLastMessage runs a second time here for each stream kept by loadConversations, to
        // build its row.
        mConversations.clear();
        for (EventStream stream : loadConversations(null)) {
            mConversations.add(new MessageItem(getLastMessage(stream), stream));
        }
        showConversations();
    }

    /**
     * Lists the conversations whose names hold what the search box holds, and the contacts it finds.
     */
    private void showConversations() {
        // Trimmed and compared in lower case with Locale.ROOT: for example "  Ann " becomes "ann"
        // and matches a chat named "Joanne".
        final String search = mSearchView.getText().toString().trim();
        final ArrayList<RCItem> items = new ArrayList<>();
        for (MessageItem conversation : mConversations) {
            if (search.isEmpty() || MessageUtil.getChatName(conversation.getEventStream()).toLowerCase(Locale.ROOT)
                    .contains(search.toLowerCase(Locale.ROOT))) {
                items.add(new RCItem(conversation));
            }
        }
        mAdapter.setSearchString(search);
        mAdapter.setItems(items);
        // An empty search shows only conversations; contacts are searched only when something is
        // typed.
        if (!search.isEmpty()) {
            mAdapter.searchContacts(search, CONTACT_SEARCH_LIMIT);
        }
        mAdapter.notifyDataSetChanged();
        // The empty view shows only when the adapter has no rows after the items and contact
        // search are set.
        mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * @return the conversations listed
     */
    List<MessageItem> getConversations() {
        // The field itself is returned: every loaded conversation, whatever the search text.
        return mConversations;
    }

    private void writeToSearchedAddress() {
        final String address = mSearchView.getText().toString().trim();
        // Blank or whitespace-only text opens nothing.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // Clearing the box also fires the text listener, so the full list shows when the user
        // returns.
        mSearchView.setText("");
        openConversation(new StreamParty(address));
    }

    private void openConversation(StreamParty party) {
        // The conversation opens for a raw address, with showKeyBoard requested on the builder.
        startActivity(MessageDetailActivity.Contract.displayConversation(party).showKeyBoard().build(requireContext()));
    }

    /**
     * Content shared to the app (an {@link Intent#ACTION_SEND}): a tap checks the items to send it to.
     */
    public void share(Intent intent) {
        // Kept even when the view is not created yet; onCreateView then shows the button.
        mShare = intent;
        if (mShareButton != null) {
            mShareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the shared content and the conversations and numbers checked on to the preview, which sends it.
     */
    private void handShareOn() {
        final ArrayList<String> streams = new ArrayList<>();
        final ArrayList<String> numbers = new ArrayList<>();
        // The checked positions index the rows shown now, so they are looked up in the current
        // items.
        for (int position : mAdapter.getItemsToSend()) {
            final RCItem item = mAdapter.getItem(position);
            if (item.getRCItemType() == RCItem.TYPE_CHAT) {
                streams.add(item.getMessageItem().getStreamKey());
            } else if (item.getRCItemType() == RCItem.TYPE_CONTACT && item.getContact().getFirstPhone() != null) {
                numbers.add(item.getContact().getFirstPhone().uri);
            }
        }
        // With nothing usable checked, share mode stays on and the checks are kept.
        if (mShare == null || streams.isEmpty() && numbers.isEmpty()) {
            return;
        }
        // Copying mShare keeps its action, type and extras; only the target class is changed and
        // the two lists are added.
        startActivity(new Intent(mShare).setClass(requireContext(), PreviewActivity.class)
                .putStringArrayListExtra(PreviewActivity.SELECTED_STREAM_LIST, streams)
                .putStringArrayListExtra(PreviewActivity.SELECTED_CONTACT_LIST, numbers));
        // Leaves share mode: the button hides, the checks are cleared and the list is redrawn
        // without them.
        mShare = null;
        mShareButton.setVisibility(View.GONE);
        mAdapter.getItemsToSend().clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRCItemClicked(RCItem rcItem, View view, int position) {
        // In share mode every tap toggles the row's check, whatever the row type.
        if (mShare != null) {
            mAdapter.handleCheckStateChanged(view);
        } else if (rcItem.getRCItemType() == RCItem.TYPE_CHAT) {
            // A conversation opens by its stream key, without the showKeyBoard request used for
            // addresses.
            startActivity(MessageDetailActivity.Contract.displayConversation(rcItem.getMessageItem().getStreamKey()).build(requireContext()));
        } else if (rcItem.getRCItemType() == RCItem.TYPE_CONTACT) {
            final Contact.Entry phone = rcItem.getContact().getFirstPhone();
            if (phone != null) {
                // A contact without a phone ignores the tap.
                openConversation(new StreamParty(phone.uri));
            }
        }
    }
}
