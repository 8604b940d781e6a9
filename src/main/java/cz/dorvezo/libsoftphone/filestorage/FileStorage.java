package cz.dorvezo.libsoftphone.filestorage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface FileStorage {

    /** String format - ApplicationId + ".files" */
    @NonNull String FILE_PROVIDER_AUTHORITY
        = String.format("%s%s", AndroidUtil.getApplicationId(), ".files");

    // ======================================= STORAGE TYPES ================================
    /** Public external storage, /storage/emulated/0/Music/<appName>, etc. */
    int EXTERNAL = 0;
    /** Private external app storage folder within public folder, /storage/emulated/0/Android/data/<packageName>/files/Pictures, etc. */
    int APP_EXTERNAL = 1;
    /** Private internal app files folder, /data/user/0/<packageName>/files/, etc. */
    int INTERNAL = 2;

    // ======================================= CONTENT TYPES ================================
    int MEDIA = 0;
    /**
     * A new content type also needs a mapping in FilePathManager.getBaseExternalDirectory. Without
     * one, path lookups throw IllegalStateException.
     */
    int RECORDINGS = 1;
    int RINGTONES = 2;
    int NOTIFICATIONS = 3;
    int DOWNLOADS = 4;
    int BACKUP = 5;
    int QD_ICON = 6;
    int LOGGING = 7;

    /**
     * Storage types.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EXTERNAL, APP_EXTERNAL, INTERNAL})
    @interface StorageType {
    }

    /**
     * Content types.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MEDIA, RINGTONES, RECORDINGS,
        NOTIFICATIONS, DOWNLOADS, BACKUP,
        QD_ICON, LOGGING})
    @interface ContentType {
    }

    File getFile(@NonNull String fileId, @ContentType int type, @StorageType int storage);

    /**
     * Save data to file.
     *
     * @param data data.
     * @param fileName fileName.
     * @param type contentType.
     * @param storage storageType.
     * @return uri object.
     */
    @Nullable
    Uri save(@NonNull byte[] data, @NonNull String fileName, @ContentType int type,
        @StorageType int storage);

    /**
     * Save data to file.
     *
     * @param inputStream inputStream object.
     * @param fileName fileName.
     * @param type contentType.
     * @param storage storageType.
     * @return uri object.
     */
    @Nullable
    Uri save(@NonNull InputStream inputStream, @NonNull String fileName, @ContentType int type,
        @StorageType int storage);

    /**
     * Make a file copy.
     *
     * @param sourceUri sourceUri.
     * @param newFileName newFileName.
     * @param type contentType.
     * @param targetStorage targetStorageType.
     * @return uri object.
     */
    @Nullable
    Uri save(@NonNull Uri sourceUri, @NonNull String newFileName, @ContentType int type,
        @StorageType int targetStorage);

    /**
     * Make a file copy.
     *
     * @param file file object.
     * @param type contentType.
     * @param storage storageType.
     * @return uri object.
     */
    @Nullable
    Uri save(@NonNull File file, @ContentType int type, @StorageType int storage);

    /**
     * Make a file copy.
     *
     * @param bitmap bitmap.
     * @param fileName fileName.
     * @param type contentType.
     * @return uri object.
     */
    @Nullable
    Uri save(@NonNull Bitmap bitmap, @NonNull String fileName, @ContentType int type);

    /**
     * Saves contents of file denoted with {@code uri} into files folder on internal app storage.
     *
     * @param source source.
     * @param fileName fileName.
     * @param type contentType.
     * @return Uri.
     */
    @Nullable
    Uri saveToPrivateStorage(@NonNull Uri source, @NonNull String fileName,
        @ContentType int type);

    /**
     * Stream file to an android OutputStream.
     *
     * @param uri source file uri.
     * @param outputStream outputStream to write data.
     * @return true if stream data has been successfully passed to output stream, otherwise false.
     */
    boolean save(@NonNull Uri uri, @NonNull FileOutputStream outputStream);

    /**
     * Save data to cache file.
     *
     * @param data data.
     * @param fileSegments fileSegments.
     * @return uri object.
     */
    @Nullable
    Uri saveToCache(@NonNull byte[] data, @NonNull String... fileSegments);

    /**
     * Save data to cache file.
     *
     * @param inputStream inputStream.
     * @param fileSegments fileSegments.
     * @return uri object.
     */
    @Nullable
    Uri saveToCache(@NonNull InputStream inputStream, @NonNull String... fileSegments);

    /**
     * Make a file copy.
     *
     * @param uri ui.
     * @param fileSegments fileSegments.
     * @return uri object.
     */
    @Nullable
    Uri saveToCache(@NonNull Uri uri, @NonNull String... fileSegments);

    /**
     * Make a file copy.
     *
     * @param file file object.
     * @param fileSegments fileSegments.
     * @return uri object.
     */
    @Nullable
    Uri saveToCache(@NonNull File file, @NonNull String... fileSegments);

    /**
     * Make a file copy.
     *
     * @param bitmap bitmap.
     * @param fileSegments fileSegments.
     * @return uri object.
     */
    @Nullable
    Uri saveToCache(@NonNull Bitmap bitmap, @NonNull String... fileSegments);

    /**
     * Creates an empty file.
     *
     * @param fileName Target file name.
     * @param type Target message type.
     * @return the created file.
     */
    @Nullable
    File createPrivateFile(@NonNull String fileName, @ContentType int type);

    /**
     * Creates an empty file in internal app cache directory.
     *
     * @param fileSegments User can specify possible sub-folders for the file which will be created
     * in the cache folder.
     * @return the created file or null.
     */
    @Nullable
    File createCacheFile(@NonNull String... fileSegments);

    /**
     * Delete a file.
     *
     * @param file file.
     * @return true, if successfully deleted.
     */
    boolean delete(@NonNull File file);

    /**
     * Delete a file.
     *
     * @param fileName fileName.
     * @param type contentType.
     * @param storage storageType.
     * @return true, if successfully deleted.
     */
    boolean delete(@NonNull String fileName, @ContentType int type, @StorageType int storage);

    /**
     * Delete a file, with Storage Manager, if possible.
     *
     * <p>Works only for API level 30 and above.</p>
     *
     * @param uri uri.
     * @return true, if successfully deleted.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    boolean deleteOnMediaStore(Uri uri);

    boolean isEmpty(@NonNull File file);

    /**
     * Get size of the given file.
     *
     * @param fileUri uri.
     * @return size of the given file.
     */
    long getFileSize(@NonNull Uri fileUri);

    /**
     * Get Uri associated with the given file.
     *
     * @param file file object.
     * @return uri object.
     */
    @Nullable
    Uri createUri(@NonNull File file);

    Uri getUri(@NonNull File file);

    File getCacheFile(@NonNull String... fileSegments);

    InputStream getInputStream(@NonNull Uri fileUri);

    /**
     * Get OutputStream.
     *
     * @param fileUri fileUri
     * @return FileOutputStream
     */
    FileOutputStream getOutputStream(@NonNull Uri fileUri);

    /**
     * Check, if there is an open accessible resolver.
     *
     * @param fileUri fileUri.
     * @return true, if resolver is accessible.
     */
    boolean isUriAccessible(@NonNull Uri fileUri);

    /**
     * Save a virtual file.
     *
     * @param virtualUri virtualUri.
     * @param file file.
     * @return true, if successfully saved.
     */
    boolean saveVirtualFile(@NonNull Uri virtualUri, @Nullable FileOutputStream file);

    /**
     * Get size of a virtual file.
     *
     * @param virtualUri virtualUri.
     * @return size of the given file.
     */
    long getVirtualFileSize(@NonNull Uri virtualUri);

    /**
     * Provides the expandable path for the recording storage.
     *
     * @param isExternal flag notifies about Recording Storage option.
     * @return expandable recording path item.
     */
    String getExpandableRecordingPath(boolean isExternal);

    /**
     * Get a directory to store the files depending on their type (generalized media or specific
     * media like ringtone, recording) and storage type (internal, external, app external).
     *
     * @param type type of the file, for example Text, Audio, etc.
     * @param category content category, for example Ringtone, Recording, Backup
     * @param storageType type of the storage
     * @return path of the directory
     */
    String getStorageDirectory(@ContentType int category, MediaType type,
        @StorageType int storageType) throws IllegalStateException;

    /**
     * Release persistable permissions that have been granted to the app for the given uris.
     *
     * @param uris list of uris persisted.
     * @param flags mode flags to remove
     */
    void releasePersistableUriPermissions(@NonNull List<Uri> uris, int flags);

    /**
     * Release all persistable permissions granted to this app.
     */
    void releaseAllPersistableUriPermissions();

    /**
     * Take persistable permissions that have been granted to the app for
     * the given uris.
     *
     * @param uris list of uris to persist.
     * @param takeResourceFlags mode flag to persist
     */
    void takePersistableUriPermission(@NonNull List<Uri> uris, int takeResourceFlags);
}
