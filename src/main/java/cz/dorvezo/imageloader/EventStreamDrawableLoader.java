/*
 * Gathers avatar drawables for every party of an event stream except those carrying the "isMe"
 * attribute, and hands them to the listener as one array. The party list is fixed when the object
 * is built. load asks the image loader for each avatar. Each callback turns the bitmap into a
 * drawable, appends it and bumps a shared counter, and the listener fires when the counter reaches
 * the party count.
 */
package cz.dorvezo.imageloader;

import android.graphics.drawable.Drawable;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

class EventStreamDrawableLoader
{
	private final ImageLoader mImageLoader;
	private final EventStream mEventStream;
	private final List<Drawable> mDrawables;
	private final ArrayList<StreamParty> mParties;
	private final ImageLoader.DrawablesLoadListener mDrawablesLoadListener;
	/**
	 * Number of avatar callbacks received so far, compared with the party count to spot the last
	 * one.
	 */
	private int mCount;

	EventStreamDrawableLoader(EventStream eventStream, ImageLoader imageLoader, ImageLoader.DrawablesLoadListener drawablesLoadListener)
	{
		mDrawablesLoadListener = drawablesLoadListener;
		mImageLoader = imageLoader;
		mEventStream = eventStream;
		mParties = getParties();
		mDrawables = new ArrayList<>();
	}

	private ArrayList<StreamParty> getParties()
	{
		ArrayList<StreamParty> partyList = new ArrayList<>();
		for (int i = 0; i < mEventStream.getStreamPartyCount(); i++)
		{
			StreamParty streamParty = mEventStream.getStreamParty(i);
			if (!streamParty.hasAttribute("isMe"))
			{
				partyList.add(streamParty);
			}
		}
		return partyList;
	}

	void load()
	{
		mDrawables.clear();
		for (StreamParty party : mParties)
		{
			loadDrawable(party);
		}
	}

	private void loadDrawable(StreamParty party)
	{
		mImageLoader.loadStreamPartyAvatar(party, false, (bitmap) ->
		{
			Drawable drawable = DrawableUtil.applyAvatarFunctions(party, bitmap);
			// Drawables are added in the order the callbacks arrive, which need not match the
			// party order.
			mDrawables.add(drawable);
			mCount++;
			if (mCount == mParties.size())
			{
				mDrawablesLoadListener.onDrawablesLoadingFinished(mDrawables.toArray(new Drawable[0]));
			}
		});
	}
}
