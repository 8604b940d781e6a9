/*
 * Creates, updates, deletes, fills and looks up entries in Android's MediaStore, the index of
 * shared-storage files. Every operation passes its version-specific work to one strategy object,
 * chosen once per instance by SDK level. The Api29 strategy (Android 10 and up) uses RELATIVE_PATH
 * and the "external_primary" volume. Api21 uses the absolute DATA path and the "external" volume.
 * Both save methods follow the order create entry, write bytes, then delete the entry if writing
 * failed, so a failed save leaves no empty row. Lookups query the type's own collection first and
 * fall back to the downloads collection.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Pair;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static android.os.Build.VERSION.SDK_INT;

/**
 * The only per-instance state is the strategy object. The two save methods are synchronized on the
 * instance; all other methods are not.
 */
final class MediaStoreManager {

    private static final Log LOG = new Log(MediaStoreManager.class);
    /**
     * VERSION_CODES.Q is API 29, so an API 28 device gets Api21. Api29 extends Api21 and inherits
     * getMediaStoreUriProjection, so the field can be typed as the base class.
     */
    private final Api21 API = SDK_INT >= Build.VERSION_CODES.Q ? new Api29() : new Api21();

    /**
     * Create file in MediaStore flow
     * <p>
     * 1. Get MediaStore base uri using getExternalStorageUri(MediaType)
     * 2. Use MediaStore api to create file and get a file uri
     */

    private ContentValues getInitMediaContentValues(String fileName, String mimeType, String externalSharedDir, String subFolder) {
        return API.getInitMediaContentValues(fileName, mimeType, externalSharedDir, subFolder);
    }

    /**
     * On Api29 this returns null when the OEM check fails. updateMediaStoreFile treats null as
     * nothing to update.
     */
    private ContentValues getUpdateMediaContentValues(String mimeType, boolean isPending) {
        return API.getUpdateMediaContentValues(mimeType, isPending);
    }

    Uri getExternalStorageUri(MediaType fileType) {
        return API.getExternalStorageUri(fileType);
    }

    Uri getExternalStorageDownloadsUri() {
        return API.getExternalStorageDownloadsUri();
    }

    Uri createMediaStoreFile(String fileName, String mimeType, String externalSharedDir, String subFolder) {
        Uri externalUri;

        // A target of the Downloads directory always uses the downloads collection, whatever the
        // MIME type. For example, a PDF saved to DIRECTORY_DOWNLOADS goes to MediaStore.Downloads
        // on Api29 or to Files "external" on Api21. externalSharedDir must be non-null, since
        // equals is called on it.
        if (externalSharedDir.equals(Environment.DIRECTORY_DOWNLOADS)) {
            externalUri = getExternalStorageDownloadsUri();
        } else
            externalUri = getExternalStorageUri(MediaType.fromMimeType(mimeType));

        try {
            ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
            // On Api21, building the values also creates the parent directories on disk before the
            // row is inserted.
            ContentValues values = getInitMediaContentValues(fileName, mimeType, externalSharedDir, subFolder);
            // The URI returned by insert addresses the new row. Later reads, writes and deletes go
            // through that URI, not through a file path.
            return resolver.insert(externalUri, values);
        } catch (Exception e) {
            // Every failure, including an exception from insert, is reduced to a null return.
            // Callers must check for null.
            LOG.error(String.format("MediaStore insertion error , file name : %s, reason : %s ", fileName, e.getMessage()));
            return null;
        }
    }

    int updateMediaStoreFile(Uri uri, boolean pending) {
        if (!isMediaStoreUri(uri))
            return -1;

        // The MIME type is read back from the URI itself, so the values match what was stored at
        // creation.
        String mimeType = FileUtil.getMimeType(uri);

        try {
            ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
            ContentValues values = getUpdateMediaContentValues(mimeType, pending);
            // Values are null only from Api29 when the OEM check fails. In that case no update
            // runs and 0 is reported.
            if (values != null)
                return resolver.update(uri, values, null, null);
            return 0;
        } catch (Exception e) {
            LOG.error(String.format("MediaStore update error , uri : %s, reason : %s ", uri, e.getMessage()));
            return 0;
        }
    }

    /**
     * With null selection and args, as both save methods pass, the delete targets only the row
     * addressed by the URI.
     */
    int deleteMediaStoreFile(Uri uri, String selection, String[] selectionArgs) {
        try {
            ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
            return resolver.delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            LOG.error(String.format("MediaStore delete error , uri : %s, reason : %s ", uri, e.getMessage()));
            return 0;
        }
    }

    /**
     * Store in MediaStore given content uri
     *
     * @return MediaStore uri if successful, null otherwise.
     */

    synchronized Uri saveToMediaStore(Uri contentUri, String fileName, String externalSharedDir, String subFolder) {
        // get media content type
        String mimeType = FileUtil.getMimeType(contentUri);

        // The MIME type read from the source URI decides both the target collection and the
        // content values written for the new entry.
        Uri uri = createMediaStoreFile(fileName, mimeType, externalSharedDir, subFolder);

        // If the entry could not be created, there is nothing to clean up.
        if (uri == null) return null;

        // Copying runs only after the entry exists, because the destination is the new MediaStore
        // URI. On a failed copy the half-made entry is removed so no empty file stays indexed.
        if (!FileUtil.copy(contentUri, uri)) {
            //Cleanup media store
            deleteMediaStoreFile(uri, null, null);
            return null;
        }

        return uri;
    }

    /**
     * Store in MediaStore given bitmap image.
     *
     * @return MediaStore uri if successful, null otherwise.
     */

    synchronized Uri saveToMediaStore(Bitmap bitmap, String fileName, String subFolder) {
        // The bitmap always goes under the Pictures directory with the fixed MIME string
        // "image/jpg". Its collection is whatever MediaType.fromMimeType maps that string to.
        Uri uri = createMediaStoreFile(fileName, "image/jpg", Environment.DIRECTORY_PICTURES, subFolder);
        if (uri == null) return null;

        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        boolean didSave = false;

        ParcelFileDescriptor image = null;
        OutputStream fos = null;

        try {
            // Mode "w" opens the new entry for writing. The stream wraps the raw descriptor, and
            // compress writes JPEG at quality 100, the highest setting.
            image = resolver.openFileDescriptor(uri, "w");
            fos = new FileOutputStream(image.getFileDescriptor());
            didSave = bitmap.compress(CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            // If any step throws, didSave stays false, so the cleanup below runs.
            LOG.error(e.getMessage());
        } finally {
            // Each close has its own try, so a failure closing one resource still lets the other
            // be closed.
            try {
                if (image != null)
                    image.close();
            } catch (IOException ignored) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored1) {
            }
        }

        // A failed compress or an exception leads to deletion of the inserted row, so callers see
        // null and no orphaned entry.
        if (!didSave) {
            //Cleanup media store
            deleteMediaStoreFile(uri, null, null);
            return null;
        }

        return uri;
    }

    /**
     * The fileName and filePath must match the stored values exactly, because the selection
     * compares with "=". On Api29 the path is relative; on Api21 it is the absolute path that
     * includes the file name.
     */
    Uri getMediaStoreUri(String fileName, String filePath, MediaType fileType) {
        String[] projection = API.getMediaStoreUriProjection(fileType);
        Pair<String, String[]> selection = API.getMediaStoreUriSelection(fileName, filePath, fileType);
        // A type with no selection branch gives null, and the lookup ends without querying.
        if (selection == null) return null;
        String selectString = selection.first;
        String[] selectArgs = selection.second;
        Uri uri = null;
        Cursor cursor = null;

        try {
            ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
            cursor = resolver.query(API.getExternalStorageUri(fileType), projection, selectString, selectArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                long id = cursor.getLong(columnIndex);
                uri = ContentUris.withAppendedId(API.getExternalStorageUri(fileType), id);
            } else {
                // The first cursor is closed before the variable is reused, because the finally
                // block closes only the cursor held last.
                if (cursor != null) cursor.close();
                // The fallback runs the same selection against the downloads collection. On Api21
                // that collection is Files "external", which covers every indexed file on the
                // volume.
                cursor = AndroidUtil.getContext().getContentResolver()
                        .query(API.getExternalStorageDownloadsUri(), projection, selectString, selectArgs, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // BaseColumns._ID is the same column name as the MediaColumns._ID used in the
                    // projection, so either lookup finds the id column.
                    int columnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                    long id = cursor.getLong(columnIndex);
                    uri = ContentUris.withAppendedId(getExternalStorageDownloadsUri(), id);
                }
            }
        } catch (Exception e) {
            // On an exception the method logs it and returns null, unless a URI had already been
            // built.
            LOG.error("Error while getting media store uri : " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return uri;
    }

    boolean isMediaStoreUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && "media".equals(uri.getAuthority());
    }

    /**
     * Strategy for Android 10 and up. Files are addressed by RELATIVE_PATH on the primary volume,
     * and entries can be marked pending while being written.
     */
    private static class Api29 extends Api21 {
        @Override
        public ContentValues getInitMediaContentValues(String fileName, String mimeType, String externalSharedDir, String subFolder) {
            // Unlike Api21, the path leaves out the file name and no directories are created here.
            // The file name travels separately as DISPLAY_NAME.
            String filePath = FilePathManager.constructPath(externalSharedDir, subFolder);
            return getMediaContentValues(fileName, mimeType, filePath);
        }

        @Override
        public ContentValues getUpdateMediaContentValues(String mimeType, boolean pending) {
            // If the OEM check fails, null is returned instead of IS_PENDING values.
            if (!OEMUtil.supportsMediaStoreIsPending()) {
                return null;
            }
            final ContentValues values = new ContentValues();
            // The listed types get IS_PENDING set to 1 for true and 0 for false. Any other type
            // gets an empty ContentValues. Unlike Api21, the MIME type is not rewritten.
            switch (MediaType.fromMimeType(mimeType)) {
                case IMAGE:
                    values.put(MediaColumns.IS_PENDING, pending ? 1 : 0);
                    break;
                case VIDEO:
                    values.put(MediaColumns.IS_PENDING, pending ? 1 : 0);
                    break;
                case AUDIO:
                    values.put(MediaColumns.IS_PENDING, pending ? 1 : 0);
                    break;
                case TEXT:
                case APPLICATION:
                    values.put(MediaColumns.IS_PENDING, pending ? 1 : 0);
                default: // do nothing...
            }
            return values;
        }

        @Override
        protected ContentValues getMediaContentValues(String fileName, String mimeType, String filePath) {
            final ContentValues values = new ContentValues();
            // Same three columns for every listed type, with RELATIVE_PATH in place of Api21's
            // DATA. Any other type yields empty values.
            switch (MediaType.fromMimeType(mimeType)) {
                case IMAGE:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.RELATIVE_PATH, filePath);
                    break;
                case VIDEO:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.RELATIVE_PATH, filePath);
                    break;
                case AUDIO:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.RELATIVE_PATH, filePath);
                    break;
                case TEXT:
                case APPLICATION:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.RELATIVE_PATH, filePath);
                default: // do nothing...
            }
            return values;
        }

        @Override
        public Pair<String, String[]> getMediaStoreUriSelection(String fileName, String filePath, MediaType fileType) {
            // The argument order matches the placeholders, path first and then name. For example,
            // path "P/" with name "a.jpg" gives "relative_path=? AND _display_name=?" with
            // arguments [P/, a.jpg].
            final String[] selectionArgs = new String[]{filePath, fileName};
            String selection;
            switch (fileType) {
                case IMAGE:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                case VIDEO:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                case AUDIO:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                case TEXT:
                case APPLICATION:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                default: // do nothing...
                    return null;
            }
        }


        @Override
        public Uri getExternalStorageUri(MediaType fileType) {
            switch (fileType) {
                case IMAGE:
                    // "external_primary" limits every collection to the primary shared-storage
                    // volume. TEXT and APPLICATION files share the generic Files collection.
                    return Images.Media.getContentUri("external_primary");
                case VIDEO:
                    return Video.Media.getContentUri("external_primary");
                case AUDIO:
                    return Audio.Media.getContentUri("external_primary");
                case TEXT:
                case APPLICATION:
                    return Files.getContentUri("external_primary");
                default: // do nothing...
                    return null;
            }
        }

        @Override
        public Uri getExternalStorageDownloadsUri() {
            // The Downloads collection exists only from API 29, which is why this override lives
            // in Api29.
            return MediaStore.Downloads.getContentUri("external_primary");
        }
    }

    // region --------- Sdk support---------------
    private static class Api21 {

        /**
         * Strategy for releases below Android 10. Rows are tied to an absolute path stored in
         * DATA, built from the public directory, subfolder and file name.
         */
        public ContentValues getInitMediaContentValues(String fileName, String mimeType, String externalSharedDir, String subFolder) {
            // Only reached below Android 10, because the field initializer picks Api21 only there.
            File parent = Environment.getExternalStoragePublicDirectory(externalSharedDir);
            String filePath = FilePathManager.constructPath(parent.getAbsolutePath(), subFolder, fileName);
            // Parent directories are made before insertion, because DATA points to a concrete
            // location on disk.
            FileUtil.makeParentDirs(new File(filePath));
            return getMediaContentValues(fileName, mimeType, filePath);
        }

        /**
         * Only MIME_TYPE is rewritten, and the pending flag is ignored, since IS_PENDING exists
         * only from API 29.
         */
        public ContentValues getUpdateMediaContentValues(String mimeType, boolean pending) {
            final ContentValues values = new ContentValues();
            switch (MediaType.fromMimeType(mimeType)) {
                case IMAGE:
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    break;
                case VIDEO:
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    break;
                case AUDIO:
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    break;
                case TEXT:
                case APPLICATION:
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                default: // do nothing...
            }
            return values;
        }

        /**
         * Unlike Api29, UNKNOWN also gets values here. It falls into the same branch as TEXT and
         * APPLICATION.
         */
        protected ContentValues getMediaContentValues(String fileName, String mimeType, String filePath) {
            final ContentValues values = new ContentValues();
            switch (MediaType.fromMimeType(mimeType)) {
                case IMAGE:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.DATA, filePath);
                    break;
                case VIDEO:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.DATA, filePath);
                    break;
                case AUDIO:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.DATA, filePath);
                    break;
                case TEXT:
                case APPLICATION:
                case UNKNOWN:
                    values.put(MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaColumns.DATA, filePath);
                default: // do nothing...
            }
            return values;
        }

        /**
         * Each EXTERNAL_CONTENT_URI is the collection on the "external" volume. TEXT and
         * APPLICATION files use the generic Files table.
         */
        public Uri getExternalStorageUri(MediaType fileType) {
            switch (fileType) {
                case IMAGE:
                    return Images.Media.EXTERNAL_CONTENT_URI;
                case VIDEO:
                    return Video.Media.EXTERNAL_CONTENT_URI;
                case AUDIO:
                    return Audio.Media.EXTERNAL_CONTENT_URI;
                case TEXT:
                case APPLICATION:
                    return Files.getContentUri("external");
                default: // do nothing...
                    return null;
            }
        }

        public Uri getExternalStorageDownloadsUri() {
            // With no dedicated downloads collection before API 29, the generic Files table on
            // "external" stands in for it.
            return MediaStore.Files.getContentUri("external");
        }

        public Pair<String, String[]> getMediaStoreUriSelection(String fileName, String filePath, MediaType fileType) {
            // DATA is compared with filePath, so callers pass the full absolute path, including
            // the file name, as stored by getInitMediaContentValues.
            final String[] selectionArgs = new String[]{filePath, fileName};
            String selection;
            switch (fileType) {
                case IMAGE:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.DATA, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                case VIDEO:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.DATA, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                case AUDIO:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.DATA, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                case TEXT:
                case APPLICATION:
                    selection = String.format("%1$s=? AND %2$s=?", MediaColumns.DATA, MediaColumns.DISPLAY_NAME);
                    return new Pair<>(selection, selectionArgs);
                default: // do nothing...
                    return null;
            }
        }

        /**
         * Every branch returns the single _ID column. getMediaStoreUri reads the id through
         * projection[0].
         */
        public String[] getMediaStoreUriProjection(MediaType fileType) {
            switch (fileType) {
                case IMAGE:
                    return new String[]{MediaColumns._ID};
                case VIDEO:
                    return new String[]{MediaColumns._ID};
                case AUDIO:
                    return new String[]{MediaColumns._ID};
                default:
                    return new String[]{MediaColumns._ID};
            }
        }
    }
    //endregion
}
