/*
 * Base for background jobs that read data from the Android contacts provider and hand results to a
 * Callback. run calls reportStart, then the subclass's doWork, which may call submitData, then
 * posts the completion to AndroidUtil.handler. The start and data callbacks run on the worker
 * thread while holding the callback's cancel lock, which is acquired interruptibly, so an
 * interrupted thread stops waiting for it. Helpers build the shared data query sorted by contact
 * id and load a contact's thumbnail or full-size photo.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

abstract class ContactsDataCollectionWork implements Runnable
{
    /**
     * Supplied by the owner of the work; the lock returned by getCancelLock is taken around each
     * onStarted and onDataCollected call.
     */
    interface Callback
    {
        Lock getCancelLock();

        void onStarted(ContactsDataCollectionWork work);

        void onDataCollected(ContactsDataCollectionWork work, Object data);

        void onComplete(ContactsDataCollectionWork work, boolean isSuccessful);
    }

    private static final Log LOG = new Log(ContactsDataCollectionWork.class);

    private final Callback mCallback;

    public ContactsDataCollectionWork(Callback callback)
    {
        mCallback = callback;
    }

    public Context getContext()
    {
        return AndroidUtil.getApplicationContext();
    }

    /**
     * Uses isInterrupted, which leaves the interrupt flag set, and otherwise returns true so it
     * can serve as a loop condition.
     */
    protected boolean ensureActive() throws InterruptedException
    {
        if(Thread.currentThread().isInterrupted()) throw new InterruptedException("Work is cancelled : " + this);
        return true;
    }

    private void reportStart() throws InterruptedException
    {
        // lockInterruptibly lets an interrupted thread give up waiting instead of blocking on the
        // lock.
        mCallback.getCancelLock().lockInterruptibly();
        try
        {
            mCallback.onStarted(this);
        }
        finally
        {
            mCallback.getCancelLock().unlock();
        }
    }

    protected void submitData(Object data) throws InterruptedException
    {
        mCallback.getCancelLock().lockInterruptibly();
        try
        {
            mCallback.onDataCollected(this, data);
        }
        finally
        {
            mCallback.getCancelLock().unlock();
        }
    }

    private void reportComplete(boolean isSuccessful)
    {
        // Posted rather than called directly, so onComplete runs on the handler's thread without
        // the cancel lock held.
        AndroidUtil.handler.post(() -> mCallback.onComplete(this, isSuccessful));
    }

    @Override
    public void run()
    {
        try
        {
            reportStart();
            boolean isSuccessful = doWork();
            // A cancellation that arrives during doWork is caught here, so the completion callback
            // is skipped.
            ensureActive();
            reportComplete(isSuccessful);
        }
        catch (InterruptedException e)
        {
            // Cancelled work reports neither success nor failure; only other exceptions report
            // completion as unsuccessful.
            LOG.info("Contacts data collection work cancelled : " + e.getMessage());
        }
        catch (Exception e)
        {
            LOG.error("Exception while contacts data collection work : " + e.getMessage());
            reportComplete(false);
        }
    }

    protected Cursor prepareDataCursor(ContentResolver resolver, String[] projection)
    {
        String[] mimetypeSelection = new String[]
                {
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
                };

        StringBuilder selection = new StringBuilder(ContactsContract.Data.MIMETYPE + " = ?");

        for (int i = 1; i < 11; i++)
        {
            selection.append(" OR ").append(ContactsContract.Data.MIMETYPE).append(" = ?");
        }

        selection.append(" OR ").append(ContactsContract.Data.MIMETYPE).append(" = ?");

        // Rows come back in ascending contact id order, which lets ContactsCount find distinct
        // contacts by watching for id changes. A null projection returns all columns.
        return resolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                selection.toString(),
                mimetypeSelection,
        ContactsContract.Data.CONTACT_ID + " ASC");
    }

    /**
     * Reads the photo blob from the first row of the contact's photo directory. Returns null when
     * there is no cursor or no row, or when the query throws SecurityException.
     */
    protected byte[] getThumbnailPhoto(ContentResolver contentResolver, long contactId)
    {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoBlobUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        try
        {
            try (Cursor cursor = contentResolver.query(photoBlobUri, new String[]{ContactsContract.Contacts.Photo.PHOTO},
                    null, null, null))
            {
                if (cursor == null) return null;
                if (cursor.moveToFirst()) return cursor.getBlob(0);
            }
        }
        catch (SecurityException e)
        {
            LOG.error("Failed to get thumbnail for : " + contactId);
        }
        return null;
    }

    /**
     * Opens the contact's display photo read-only. Returns null when no descriptor comes back or
     * when opening fails with an IOException.
     */
    protected InputStream getLargePhotoInputStream(ContentResolver contentResolver, long contactId)
    {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoDataUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try
        {
            AssetFileDescriptor afd = contentResolver.openAssetFileDescriptor(photoDataUri, "r");
            if (afd != null) return afd.createInputStream();
        }
        catch (IOException ignored)
        {

        }
        return null;
    }

    protected byte[] getLargePhoto(ContentResolver contentResolver, long contactId)
    {
        // try-with-resources accepts a null resource, so a missing photo reaches the null check
        // and returns null.
        try (InputStream inputStream = getLargePhotoInputStream(contentResolver, contactId))
        {
            if (inputStream == null) return null;
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
            {
                byte[] buffer = new byte[4 * 1024];
                int n;
                // Copies in 4 KiB chunks until the end of the stream, holding the whole photo in
                // memory; a read error returns null.
                while ((n = inputStream.read(buffer, 0, buffer.length)) != -1)
                {
                    byteArrayOutputStream.write(buffer, 0, n);
                }
                return byteArrayOutputStream.toByteArray();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Implemented by subclasses and run on the thread that calls run. Its result says whether
     * collection succeeded, and run passes it to onComplete.
     */
    public abstract boolean doWork() throws InterruptedException;
}
