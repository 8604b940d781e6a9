package cz.dorvezo.softphone.message;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.message.data.MessageEventList;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;

import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * A Model which holds the actual model state of incoming and outgoing messages associated with current {@link EventStream}.
 *
 * Messages are tracked via {@link MessageEventList} which is internal cache of messages.
 * This class provides total number of events for given event stream as well.
 * Instance is using own {@link Listener} which will be notified when event list is changed.
 */
public class MessageModel implements MessageDetailMvx.ConversationListModel
{
	/**
	 * Set by the constructor, cleared by tearDown; notifications are dropped while it is null.
	 */
	private Listener mListener;

	/**
	 * Loaded window of the stream: always the newest mEvents.size() of mTotalCount events. Older
	 * pages are added in front only when getItem asks for them.
	 */
	private final MessageEventList mEvents = new MessageEventList();

	private static final int PAGING_LIMIT = 25;

	private static final Log LOG = new Log(MessageModel.class);

	private EventStream mEventStream;

	private int mTotalCount;

	public MessageModel(@NonNull final EventStream eventStream, @NonNull Listener listener)
	{
		mEventStream = eventStream;
		mListener = listener;
	}

	public void refreshStream(@NonNull final EventStream eventStream)
	{
		mEventStream = eventStream;
		reloadEvents();
	}

	/**
	 * Clear listener and stream. It is expected no more events changes
	 * will be notified from that instance.
	 */
	public void tearDown()
	{
		mEventStream = null;
		mListener = null;
	}

	private boolean isActive()
	{
		return mEventStream != null;
	}

	/**
	 * Method used to pass notification about event change.
	 *
	 * @param events Changed events
	 */
	public void onEventsChanged(@NonNull final ChangedEvents events)
	{
		if (!isActive())
		{
			return;
		}

		ChangedEventsInfo info = new ChangedEventsInfo();
		info.add(events);

		handleEventsChanged(info);
	}

	/**
	 * Handles the given event changes on the main thread, either reloading
	 * the whole list or updating only the changed events.
	 */
	private void handleEventsChanged(@NonNull final ChangedEventsInfo info)
	{
		// Runs later on the main thread, so tearDown may have happened in the meantime; hence the
		// second isActive check.
		AndroidUtil.handler.post(() -> {
			if (!isActive())
			{
				return;
			}

			// With "many" the individual ids are unknown, so only a full reload can bring the list
			// up to date.
			if (info.many)
			{
				reloadEvents();
			}
			else if (info.hasChanges())
			{
				updateModifiedEvents(info);
			}
		});
	}

	/**
	 * Load older events from history
	 */
	private void loadOlderEvents()
	{
		if (moreEventsAvailable())
		{
			loadMoreEvents(LoadingOption.OLDER);
		}
	}

	/**
	 * Returns true if there are still more events available from the history,
	 * which are not in current event list. False otherwise
	 */
	private boolean moreEventsAvailable()
	{
		// Example: 60 events in history with 25 loaded means older events can still be fetched.
		return mTotalCount > mEvents.size();
	}

	/**
	 * Load more messages. Depending on given {@link LoadingOption}, method will load
	 * older or newer {@link MessageEvent} which is not currently among event list
	 */
	private void loadMoreEvents(@NonNull final LoadingOption loadingOption)
	{
		if (!isActive())
		{
			return;
		}

		final EventQuery query = getQuery(Objects.requireNonNull(mEventStream));

		EventPaging paging = new EventPaging();
		paging.order = 1;
		paging.limit = PAGING_LIMIT;
		if (LoadingOption.NEWER.equals(loadingOption))
		{
			paging.after = mEvents.getLast();
		}
		else
		{
			// Older pages are anchored on the first (oldest) loaded event.
			paging.before = mEvents.get(0);
		}

		final EventFetchResult result = Instance.Events.fetch(query, paging);
		if (result.totalCount == 0)
		{
			return;
		}

		if (LoadingOption.NEWER.equals(loadingOption))
		{
			// The page is merged reversed at either end so the list keeps its own order.
			mEvents.appendReversed(result.events);
		}
		else
		{
			mEvents.prependReversed(result.events);
		}
	}

	/**
	 * Method which update event list, using given {@link ChangedEventsInfo}
	 * and informs the internal listener about the change
	 */
	private void updateModifiedEvents(@NonNull final ChangedEventsInfo eventsInfo)
	{
		if (!isActive())
		{
			return;
		}

		boolean shouldScrollToEnd = false;
		for (final Long eventId : eventsInfo.getChangedEventIds())
		{
			// A fresh query per id, because eventIds is set on the query itself.
			final EventQuery query = getQuery(Objects.requireNonNull(mEventStream));
			query.eventIds = new Long[] { eventId };

			final EventFetchResult result = Instance.Events.fetch(query);
			if (result.events.length > 0)
			{
				for (final Event sameEvent : result.events)
				{
					final MessageEvent messageEvent = (MessageEvent) sameEvent;
					// insertOrUpdate returns 0 for an insertion. Only then does the total grow.
					// Each new message overwrites shouldScrollToEnd, so the last one processed
					// decides.
					final boolean isNewMessage = mEvents.insertOrUpdate(messageEvent) == 0;
					if (isNewMessage)
					{
						mTotalCount++;
						// Checked before sortByTimeStamp, by reference to the fetched event.
						shouldScrollToEnd = mEvents.getLast() == sameEvent;
					}
				}
			}
			else if (mEvents.removeEventWithId(eventId))
			{
				mTotalCount--;
			}
		}

		// Sorted once, after every id is applied, and then one notification is sent.
		mEvents.sortByTimeStamp();
		notifyEventsListChanged(shouldScrollToEnd);
	}

	/**
	 * Reloads whole message list for event stream.
	 */
	public void reloadEvents()
	{
		if (!isActive())
		{
			return;
		}

		// Captured before mTotalCount is refreshed below.
		final boolean wasEmpty = mTotalCount == 0 ? true : false;

		EventQuery query= getQuery(Objects.requireNonNull(mEventStream));
		final EventFetchResult countResult = Instance.Events.fetch(query);
		mTotalCount = countResult.totalCount;

		// Empty before and after: nothing changed, so no notification.
		if (wasEmpty && mTotalCount == 0)
		{
			return;
		}

		if (mTotalCount == 0)
		{
			mEvents.clear();
		}
		else
		{
			// Only the first page is loaded here; getItem fetches older pages on demand.
			final EventPaging paging = new EventPaging();
			paging.order = 1;
			paging.limit = PAGING_LIMIT;

			final EventFetchResult result = Instance.Events.fetch(query, paging);
			mEvents.reloadFromDescending(result.events);
		}

		// Scroll to the end only when the list goes from empty to filled.
		notifyEventsListChanged(wasEmpty ? true : false);
	}

	private void notifyEventsListChanged(boolean shouldScrollToLast)
	{
		if (mListener != null)
		{
			mListener.notifyEventListChanged(shouldScrollToLast);
		}
	}

	/**
	 * Gives {@link EventQuery} based on current {@link EventStream }
	 *
	 * @param eventStream Event stream to get the query for
	 * @return event query for given event stream
	 */
	private EventQuery getQuery(@NonNull final EventStream eventStream)
	{
		EventQuery query = new EventQuery();
		query.streamKey = eventStream.key;
		query.hidden = false;
		query.eventType = MessageEvent.class;
		return query;
	}

	/**
	 * Positions count over the whole history, and loaded events fill the last positions. Example:
	 * total 60 and 25 loaded means positions 35..59 map to indexes 0..24. Position 10 loads older
	 * pages until 10 >= 60 - loaded.
	 */
	@Override public MessageEvent getItem(int position) {
		int count = mTotalCount;
		int loadedItems = mEvents.size();
		while (position < count - loadedItems) {
			// while not loaded, load
			final int previouslyLoaded = loadedItems;
			loadOlderEvents();
			count = mTotalCount;
			loadedItems = mEvents.size();
			// A page that adds nothing ends the loop so it cannot spin forever.
			if (loadedItems == previouslyLoaded)
			{
				// nothing older could be fetched, fall back to the oldest loaded event
				return mEvents.get(0);
			}
		}
		return mEvents.get(position - (count - loadedItems));
	}

	@Override public MessageEvent getLastOutgoingItem() {
		// Walks from the newest event back. With no outgoing message this can page in the whole
		// history.
		for (int i = mTotalCount - 1; i >= 0; i--) {
			MessageEvent item = getItem(i);
			if (item.getDirection() == Event.DIRECTION_OUTGOING) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int getCount()
	{
		return mTotalCount;
	}

	@Override
	public int getUnreadCount()
	{
		return mEventStream.getUnreadCount();
	}

	/**
	 * Simple listener interface which will inform subscribers about event list changes.
	 * {@link Listener#notifyEventListChanged(boolean)} will be called when event list changes.
	 */
	@FunctionalInterface
	public interface Listener
	{
		/**
		 * Notifies everyone that event list is changed. {@code true} means that recycler view
		 * should scroll at the bottom, while {@code false} indicates that items should be just updated.
		 */
		void notifyEventListChanged(boolean shouldScroll);
	}

	/**
	 * Internal modification information will keep information about changed events,
	 * if those changes could be easily tracked via {@link LinkedHashSet#add(Object)}, or if
	 * we should fully reload or update event list.
	 */
	private static class ChangedEventsInfo
	{
		public boolean many;
		/**
		 * The set drops duplicate ids and keeps the order they arrived in.
		 */
		private final LinkedHashSet<Long> mChangedEvents = new LinkedHashSet<>();

		public void add(final ChangedEvents events)
		{
			// Once "many" is set, a full reload covers everything, so later ids are ignored and
			// the stored ones cleared.
			if (this.many)
			{
				return;
			}

			if (events.many)
			{
				this.many = true;
				this.mChangedEvents.clear();
				return;
			}

			for (final long eventId : events.eventIds)
			{
				mChangedEvents.add(eventId);
			}
		}

		public void clear()
		{
			this.many = false;
			this.mChangedEvents.clear();
		}

		public boolean hasChanges()
		{
			return this.many ||  !mChangedEvents.isEmpty();
		}

		public Long[] getChangedEventIds()
		{
			return mChangedEvents.toArray(new Long[0]);
		}
	}

	/**
	 * Loading option which decides whether to load older or newer {@link MessageEvent} during
	 * model load.
	 */
	private enum LoadingOption
	{
		OLDER,
		NEWER
	}
}
