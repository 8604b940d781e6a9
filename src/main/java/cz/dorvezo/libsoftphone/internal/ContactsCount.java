/*
 * Counts the contacts that have at least one row of the queried data kinds and submits the number
 * to the callback as a JSON dict under COUNT. If counting throws, the dict carries 0 and doWork
 * returns false, so the work reports no success.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

class ContactsCount extends ContactsDataCollectionWork
{

    public static final String COUNT = "count";

    public ContactsCount(Callback callback)
    {
        super(callback);
    }

    @Override
    public boolean doWork() throws InterruptedException
    {
        Json.Dict json = new Json.Dict();
        boolean isSuccessful = false;
        try
        {
            json.put(COUNT, count());
            isSuccessful = true;
        }
        catch (Exception e)
        {
            json.put(COUNT, 0);
        }
        submitData(json);
        return isSuccessful;
    }

    // Counts distinct contact ids; the cursor rows are sorted by contact id.
    private long count() throws InterruptedException
    {
        long count = 0;
        final ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        if (resolver == null) return 0;

        Cursor cursor = prepareDataCursor(resolver, null);
        if (cursor == null) return 0;

        try
        {
            // An empty result or a failing first move closes the cursor, and the isClosed check
            // below turns that into a count of 0.
            if (!cursor.moveToFirst())
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            cursor.close();
        }
        if (cursor.isClosed()) return 0;

        int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        // The first row's id seeds the comparison, so the loop counts only later changes of id.
        long id = cursor.getLong(contactIdIndex);
        try
        {
            long currentId;
            // ensureActive throws when the thread is interrupted, which ends the count. Moving
            // past the last row closes the cursor, which stops the loop.
            while (!cursor.isClosed() && ensureActive())
            {
                currentId = cursor.getLong(contactIdIndex);
                if (currentId != id)
                {
                    id = currentId;
                    count++;
                }
                try
                {
                    if (!cursor.moveToNext())
                    {
                        cursor.close();
                    }
                }
                catch (Exception e)
                {
                    Instance.preferences.logException(e);
                    cursor.close();
                }
            }
            // Adding one counts the first contact: ids 3, 3, 5, 7, 7 give two changes and return
            // 3.
            return count + 1;
        }
        finally
        {
            cursor.close();
        }
    }
}
