/*
 * Keeps an in-memory list of message events that is meant to stay in ascending timestamp order,
 * with events identified by event id. Fetched pages arrive newest first, so reloadFromDescending,
 * prependReversed and appendReversed reverse them before storing them. Lookups, removals, contains
 * and insertOrUpdate all go through the linear id search in indexOfEventWithId. getItems returns
 * the backing list itself, so changes made through it change this object.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Items must be sorted by timestamp in ascending order in storage.
 */
public class MessageEventList {
    /**
     * Backing list handed out by getItems; the positions used by get and remove refer to it.
     */
    private final ArrayList<MessageEvent> mItems = new ArrayList<>();
    /**
     * Orders by millisecond timestamp using the sign of the difference: 1000 against 2500 gives
     * -1500, signum -1, so the first event sorts earlier, and equal times give 0.
     */
    private final Comparator<MessageEvent> mComparator =
            (eventA, eventB) -> Long.signum(eventA.getTimestamp().toMilliseconds() - eventB.getTimestamp().toMilliseconds());

    public @NonNull ArrayList<MessageEvent> getItems() {
        return mItems;
    }

    public static final int INSERT = 0;
    public static final int UPDATE = 1;

    @IntDef({INSERT, UPDATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {}

    /**
     * Matches by event id. An existing entry with the same id is replaced in place and UPDATE is
     * returned; otherwise the event is appended after the last item without reordering, and INSERT
     * is returned.
     */
    public @Result int insertOrUpdate(@NonNull MessageEvent incomingEvent) {
        int i = indexOfEvent(incomingEvent);
        final @Result int result;
        if (i >= 0) {
            // Replace existing event
            mItems.set(i, incomingEvent);
            result = UPDATE;
        } else {
            // Insert at end
            mItems.add(incomingEvent);
            result = INSERT;
        }
        return result;
    }

    /**
     * Drops the current contents, then copies the array from its last element to its first, so a
     * newest-first array ends up oldest-first. Each element must be a MessageEvent or the cast
     * throws ClassCastException.
     */
    public void reloadFromDescending(@NonNull Event[] eventsDescending) {
        mItems.clear();
        // Fetched events are sorted in descending order.
        for (int i = eventsDescending.length - 1; i >= 0; --i) {
            mItems.add((MessageEvent) eventsDescending[i]);
        }
    }

    /**
     * @param eventsDescending fetched event array should be in descending order,
     *        this function will reverse event to ascending order in storage
     */
    public void prependReversed(@NonNull Event[] eventsDescending) {
        ArrayList<MessageEvent> reversedItems = reverseEventList(eventsDescending);
        // Inserting at index 0 places the reversed page before every existing item.
        mItems.addAll(0, reversedItems);
    }

    /**
     * @param eventsDescending fetched event array should be in descending order,
     *        this function will reverse event to ascending order in storage
     */
    public void appendReversed(@NonNull Event[] eventsDescending) {
        ArrayList<MessageEvent> reversedItems = reverseEventList(eventsDescending);
        // Adds after the existing items; ascending order holds only if this page is not older than
        // the current last item.
        mItems.addAll(reversedItems);
    }

    public void remove(int index) {
        mItems.remove(index);
    }

    /**
     * Linear scan that returns the position of the first event with this id, or -1 when none
     * matches or the list is empty.
     */
    public int indexOfEventWithId(@NonNull Long eventId) {
        int index = -1;
        for (int i = 0; i < mItems.size(); ++i) {
            if (mItems.get(i).getEventId() == eventId) {
                index = i;
                break;
            }
        }
        return index;
    }

    public int indexOfEvent(@NonNull MessageEvent event) {
        return indexOfEventWithId(event.getEventId());
    }

    /**
     * Returns true only when an entry with the id was found; only the first match is removed.
     */
    public boolean removeEventWithId(@NonNull Long eventId) {
        int index = indexOfEventWithId(eventId);
        boolean isRemoved = index != -1;
        if (isRemoved) {
            mItems.remove(index);
        }
        return isRemoved;
    }

    public boolean remove(@NonNull MessageEvent event) {
        return removeEventWithId(event.getEventId());
    }

    public @NonNull MessageEvent get(int index) {
        return mItems.get(index);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, since size() - 1 is then -1.
     */
    public @NonNull MessageEvent getLast() {
        return mItems.get(size() - 1);
    }

    public boolean contains(@NonNull MessageEvent event) {
        return indexOfEvent(event) != -1;
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Restores ascending timestamp order, for example after insertOrUpdate appended an older
     * event. List sorting is stable, so events with equal timestamps keep their relative order.
     */
    public void sortByTimeStamp() {
        mItems.sort(mComparator);
    }

    public void clear() {
        mItems.clear();
    }

    /**
     * Builds a new list in reverse array order; an empty array gives an empty list, so prepending
     * or appending it changes nothing.
     */
    private @NonNull ArrayList<MessageEvent> reverseEventList(@NonNull Event[] eventsDescending) {
        ArrayList<MessageEvent> list = new ArrayList<>();
        for (int i = eventsDescending.length - 1; i >= 0; --i) {
            list.add((MessageEvent) eventsDescending[i]);
        }
        return list;
    }
}
