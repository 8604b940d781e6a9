/*
 * Routes file creation, lookup, copying and deletion to one of three storage areas: INTERNAL app
 * paths, APP_EXTERNAL folders, or EXTERNAL shared storage reached through MediaStore. Most
 * operations first classify a path with getStorageType. They then either work through
 * MediaStoreManager by display name and relative path, or use plain java.io.File objects with
 * FileProvider Uris. FilePathManager supplies the directory paths and is refreshed through
 * onSettingsChanged. One lazily created instance serves both the Java API and native callers,
 * which get raw descriptors and int sizes, and its synchronized save methods share that instance's
 * lock.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Implements both the Java-facing FileStorage and the native-facing FileStorageNative on the same
 * object, and listens for settings changes so that directory paths follow the current
 * configuration.
 */
public class FileStorageManager implements FileStorage, FileStorageNative, Listeners.OnSettingsChanged {

    private final static Log LOG = new Log(FileStorageManager.class);
    /**
     * Built on first get(), so getInstance and getNative return the same object, typed through
     * different interfaces.
     */
    private static Lazy<FileStorageManager> sInstance = Lazy.of(FileStorageManager::new);
    /**
     * Source of every directory path and relative path used here; its view is refreshed only
     * through onSettingsChanged.
     */
    private final FilePathManager mFilePathManager;
    private final MediaStoreManager mMediaStoreManager;
    /**
     * Holds the observers that watch native access to newly created shared-storage files, keyed by
     * file path, so they can later be cancelled by path.
     */
    private final FileStorageObserverContainer mFileStorageObserverContainer;

    /**
     * Protected rather than private, so subclasses can be built; normal callers go through the
     * lazy singleton.
     */
    protected FileStorageManager() {
        mFilePathManager = new FilePathManager();
        mMediaStoreManager = new MediaStoreManager();
        mFileStorageObserverContainer = new FileStorageObserverContainer();
    }

    public static FileStorage getInstance() {
        return sInstance.get();
    }

    /**
     * Package-private entry point for the native bridge; it returns the same singleton as
     * getInstance.
     */
    static FileStorageNative getNative() {
        return sInstance.get();
    }

    @Override
    public void onContextInitialized() {
        // Path configuration is loaded the same way at context start-up as on a later settings
        // change.
        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        mFilePathManager.onSettingsChanged();
    }

    protected MediaStoreManager getMediaStoreManager() {
        return mMediaStoreManager;
    }

    protected FilePathManager getFilePathManager() {
        return mFilePathManager;
    }

    protected FileStorageObserverContainer getFileStorageObserverContainer() {
        return mFileStorageObserverContainer;
    }

    @Override
    public int openFileNative(String filePath, boolean create) {
        File file = new File(filePath);
        Uri uri;
        // A missing file without create gives -1 at once. A missing file with create is made
        // through MediaStore or on disk, depending on its storage area.
        if (!file.exists()) {
            if (create) {
                uri = createNative(file);
            } else {
                return -1;
            }
        } else {
            uri = getUri(file);
        }
        // Both createNative and getUri return null on failure, for example when no MediaStore row
        // matches or the path fits no known storage area.
        if (uri == null) {
            return -1;
        }
        int fd = FileUtil.getNativeFileDescriptor(uri, "rw");

        // a file which currently doesn't contain data is treated as newly created
        final boolean createFile  = (getFileSizeNative(filePath) <= 0);
        if (fd != -1) {
            // MediaStore files are observed so their MediaStore state gets updated once the native side accesses them
            if (createFile && getStorageType(file) == EXTERNAL) {
                observeNativeFileAccess(filePath, uri);
            }
        } else {
            // Only an empty file is removed when the open fails, so an existing file with content
            // is never deleted here.
            if (createFile) {
                // if fd is in an error state, we delete the file
                delete(file);
            }
        }
        return fd;
    }

    /**
     * Registers an observer for one path. Each reported access flips the MediaStore pending flag
     * on and then off, and a completed write ends the observation. The second constructor argument
     * is passed through unchanged.
     */
    private void observeNativeFileAccess(String filePath, Uri uri) {
        mFileStorageObserverContainer
                .observe(new FileStorageObserverContainer.FileAccessObserver(filePath, 10) {
                    @Override
                    public void onFileAccessStateChanged(FileEvent event) {
                        // refresh the MediaStore pending state of the file
                        updateFileNative(uri, true);
                        updateFileNative(uri, false);
                        // Observation stops only on CLOSE_WRITE; other events keep the observer
                        // registered and refresh the entry again each time.
                        if (event == FileEvent.CLOSE_WRITE) {
                            // we don't need to observe the file anymore after writing
                            mFileStorageObserverContainer.cancelObserve(filePath);
                        }
                    }
                });
    }

    /**
     * Uris that aren't MediaStore Uris, such as FileProvider ones, are skipped silently.
     */
    private void updateFileNative(Uri uri, boolean pending) {
        if (mMediaStoreManager.isMediaStoreUri(uri)) {
            mMediaStoreManager.updateMediaStoreFile(uri, pending);
        }
    }

    @Override
    public boolean deleteFileNative(String path) {
        return deleteFile(new File(path));
    }

    @Override
    public boolean deleteDirectoryNative(String path) {
        // Returns true when the path is missing or is not a directory.
        return deleteDirectory(new File(path));
    }

    @Override
    public int getFileSizeNative(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // missing file has an invalid file size
            return -2;
        }
        Uri uri = getUri(file);
        if (uri == null) {
            return -2;
        }
        // get file size by fd status
        try (ParcelFileDescriptor parcelFileDescriptor = AndroidUtil.getContext().getContentResolver()
                .openFileDescriptor(uri, "r")) {
            // The long stat size is narrowed to int for the native interface.
            return (int) parcelFileDescriptor.getStatSize();
        } catch (Exception e) {
            // if fd fails, we fall back to the default approach.
            return (int) file.length();
        }
    }


    /**
     * Creates a file that doesn't exist yet. EXTERNAL paths become a MediaStore entry under the
     * base external directory's name plus the target subfolder. Other areas are created on disk
     * and then resolved through getUri. Returns null on any handled failure or when no base
     * external directory matches.
     */
    private Uri createNative(File file) {
        Uri uri = null;
        try {
            // Can throw IllegalStateException for a path outside every known storage area; the
            // catch below turns that into a null result.
            int storageType = getStorageType(file);
            if (storageType == EXTERNAL) {
                FilePathManager.ExternalDirectory externalDirectory =
                        mFilePathManager.getBaseExternalDirectory(file);
                if (externalDirectory == null) {
                    return null;
                }
                String mediaStoreRelativePath = externalDirectory.getName();
                String extraRelativePath = mFilePathManager.getExternalTargetFolder(file);
                uri = mMediaStoreManager.createMediaStoreFile(file.getName(),
                        FileUtil.getMimeType(file.getName()), mediaStoreRelativePath, extraRelativePath);
            } else {
                FileUtil.makeParentDirs(file);
                // createNewFile returns false if the file appeared in the meantime; in that case
                // no Uri is produced and null is returned.
                if (file.createNewFile()) {
                    uri = getUri(file);
                }
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // No space is written between the file name and "due to", so the name and the words
            // run together in the log line.
            LOG.error("Can't create file " + file.getName() + "due to : " + e.getMessage());
        }
        return uri;
    }

    @Override
    public String getBaseDirectory() {
        return mFilePathManager.getBaseDirectory();
    }

    @Override
    public String getAppFilesDirectory() {
        return mFilePathManager.getAppFilesDirectory();
    }
    @Override
    public String getUploadsDirectory() {
        return mFilePathManager.getUploadsDirectory();
    }

    @Override
    public String getDownloadsDirectory() {
        return mFilePathManager.getDownloadsDirectory();
    }

    @Override
    public String getCacheDirectory() {
        return mFilePathManager.getCacheDirectory();
    }

    @Override
    public String getPrivateDataDirectory() {
        return mFilePathManager.getPrivateDataDirectory();
    }

    @Override
    public String getPrivateTempDirectory() {
        return mFilePathManager.getPrivateTempDirectory();
    }

    @Override
    public String getSharedDirectory(String directory) {
        return mFilePathManager.getSharedDirectory(directory);
    }

    @Override
    public String getRecordingDirectory(boolean encrypted) {
        return mFilePathManager.getRecordingDirectory(encrypted);
    }

    @Override
    public String normalizeFileName(String fileName) {
        return FilePathManager.normalizeFileName(fileName);
    }

    /**
     * Declared to throw IllegalStateException, which callers such as getFile and create either
     * catch or let propagate.
     */
    @Override
    public String getStorageDirectory(int type, MediaType mediaType, int storeType) throws IllegalStateException {
        return mFilePathManager.getStorageDirectory(type, mediaType, storeType);
    }

    @Override
    public void takePersistableUriPermission(List<Uri> uriList, int flag) {
        for (Uri uri : uriList) {
            try {
                AndroidUtil.getContext().getContentResolver().takePersistableUriPermission(uri, flag);
            } catch (SecurityException se) {
                LOG.info(se.getMessage());
            }
        }
    }

    @Override
    public void releasePersistableUriPermissions(List<Uri> uriList, int flag) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        for (Uri uri : uriList) {
            try {
                resolver.releasePersistableUriPermission(uri, flag);
            } catch (SecurityException se) {
                LOG.info(se.getMessage());
            }
        }
    }

    @Override
    public void releaseAllPersistableUriPermissions() {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        for (UriPermission uriPermission : resolver.getPersistedUriPermissions()) {
            try {
                resolver.releasePersistableUriPermission(uriPermission.getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (SecurityException se) {
                LOG.info(se.getMessage());
            }
        }
    }

    @Override
    public boolean isEmpty(File file) {
        if (file == null) {
            return true;
        }
        Uri uri = getUri(file);
        if (uri == null) {
            return true;
        }
        long size = getFileSize(uri);
        if (size < 0) {
            size = file.length();
        }
        return size <= 0;
    }

    @Override
    public boolean isUriAccessible(Uri uri) {
        if (uri == null) {
            return false;
        }
        InputStream inputStream = getInputStream(uri);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return true;
        }
        return false;
    }

    @Override
    public long getFileSize(Uri uri) {
        try (ParcelFileDescriptor parcelFileDescriptor = AndroidUtil.getContext().getContentResolver()
                .openFileDescriptor(uri, "r")) {
            return parcelFileDescriptor.getStatSize();
        } catch (Exception e) {
            return -1;
        }

    }

    @Override
    public long getVirtualFileSize(Uri uri) {
        if (!FileUtil.isVirtualFile(uri)) {
            return -1;
        }
        String mimeType = FileUtil.getVirtualFileMimeType(uri);
        if (mimeType == null) {
            return -1;
        }
        try (AssetFileDescriptor afd = AndroidUtil.getContext().getContentResolver()
                .openTypedAssetFileDescriptor(uri, mimeType, null)) {
            if (afd != null) {
                try (ParcelFileDescriptor pFd = afd.getParcelFileDescriptor()) {
                    return pFd != null ? pFd.getStatSize() : -1;
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to get size of virtual file: %s ", e.getMessage());
        }
        return -1;
    }

    // creates a new file in the given storage
    private Uri create(String fileName, int type, int storageType) {
        if (storageType == EXTERNAL) {
            FilePathManager.ExternalDirectory externalDirectory =
                    mFilePathManager.getBaseExternalDirectory(type, fileName);
            String mediaStoreRelativePath = externalDirectory.getName();
            String extraRelativePath = mFilePathManager.getTargetFolder(type, storageType);
            return mMediaStoreManager.createMediaStoreFile(
                    fileName, FileUtil.getMimeType(fileName), mediaStoreRelativePath, extraRelativePath);
        } else {
            try {
                MediaType mediaType = FileUtil.getMediaType(fileName);
                // The directory depends on the media type guessed from the file name, so the same
                // type argument can resolve to different folders for an image and for a document.
                File file = new File(mFilePathManager.getStorageDirectory(type, mediaType, storageType), fileName);
                FileUtil.makeParentDirs(file);
                if (file.createNewFile()) {
                    return getUri(file);
                }
            } catch (Exception e) {
                LOG.error("Failed to create file : %s ", e.getMessage());
            }
        }
        return null;
    }

    @Override
    public File getFile(String fileName, int type, int storageType) {
        MediaType mediaType = FileUtil.getMediaType(fileName);
        String extraRelativePath = mFilePathManager.getTargetFolder(type, storageType);

        if (storageType == EXTERNAL) {
            // For shared storage, a file is reported only if MediaStore has a row for it and the
            // file also exists on disk; either one alone returns null.
            String filePath = mFilePathManager.getMediaStoreRelativePath(fileName, type);
            Uri uri = mMediaStoreManager.getMediaStoreUri(fileName, filePath, mediaType);
            if (uri != null) {
                File file = new File(mFilePathManager.getStorageDirectory(type, mediaType, EXTERNAL), fileName);
                if (file.exists()) {
                    return file;
                }
            }
        } else if (storageType == APP_EXTERNAL) {
            File file = null;
            try {
                // APP_EXTERNAL storage may be unavailable; the IllegalStateException is logged and
                // the lookup simply finds nothing.
                file = new File(mFilePathManager.getStorageDirectory(type, mediaType, APP_EXTERNAL), fileName);
            } catch (IllegalStateException e) {
                LOG.error("Failed to get app external folder : %s ", e.getMessage());
            }
            if (file != null && file.exists()) {
                return file;
            }
        } else if (storageType == INTERNAL) {
            // INTERNAL lookup checks three places in order: the typed storage directory, the cache
            // root, then the private data directory plus the type's target folder. The first file
            // that exists wins.
            File file = new File(mFilePathManager.getStorageDirectory(type, mediaType, INTERNAL), fileName);
            if (file.exists()) {
                return file;
            }
            // check the cache directory
            file = new File(FilePathManager.constructPath(mFilePathManager.getCacheDirectory(), fileName));
            if (file.exists()) {
                return file;
            }

            // check from other sub directories under private data
            file = new File(FilePathManager.constructPath(mFilePathManager.getPrivateDataDirectory(),
                    extraRelativePath, fileName));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public Uri save(File srcFile, int type, int storageType) {
        // A source file that getUri can't resolve, for example one that is missing, yields null
        // without attempting a copy.
        Uri uri = getUri(srcFile);
        return uri != null ? save(uri, srcFile.getName(), type, storageType) : null;
    }

    @Override
    public synchronized Uri save(Uri srcFileUri, String fileName, int type, int storageType) {
        if (storageType == EXTERNAL) {
            FilePathManager.ExternalDirectory externalDirectory =
                    mFilePathManager.getBaseExternalDirectory(type, fileName);
            String mediaStoreRelativePath = externalDirectory.getName();
            String extraRelativePath = mFilePathManager.getTargetFolder(type, storageType);
            return mMediaStoreManager.saveToMediaStore(srcFileUri,  fileName, mediaStoreRelativePath, extraRelativePath);
        } else {
            // create new file of same type in storage directory
            Uri destFileUri = create(fileName, type, storageType);
            if (destFileUri == null) {
                return null;
            }

            if (FileUtil.copy(srcFileUri, destFileUri)) {
                return destFileUri;
            }

            // Deletion goes by name rather than by destFileUri, so it removes whatever getFile
            // finds for that name, type and area.
            delete(fileName, type, storageType);
        }
        return null;
    }

    @Override
    public synchronized Uri save(InputStream srcInputStream, String fileName, int type, int storageType) {
        // create new file of same type in storage directory
        Uri destFileUri = create(fileName, type, storageType);
        if (destFileUri == null) {
            return null;
        }

        // try-with-resources closes the destination stream before the method returns, whether the
        // copy succeeds or fails.
        try (OutputStream outputStream = getOutputStream(destFileUri)) {
            if (FileUtil.copy(srcInputStream, outputStream)) {
                return destFileUri;
            }

            delete(fileName, type, storageType);
        } catch (IOException e) {
            LOG.error("Failed to save input stream: %s ", e.getMessage());
        }
        return null;
    }

    @Override
    public synchronized boolean save(Uri destFileUri, FileOutputStream destOutputStream) {
        if (destFileUri == null || destOutputStream == null) {
            return false;
        }
        try (InputStream srcInputStream = getInputStream(destFileUri)) {
            return FileUtil.copy(srcInputStream, destOutputStream);
        } catch (Exception e) {
            LOG.error("Failed to save into output stream: %s ", e.getMessage());
        }
        return false;
    }

    @Override
    public synchronized boolean saveVirtualFile(Uri destFileUri, FileOutputStream destOutputStream) {
        if (destFileUri == null || destOutputStream == null) {
            return false;
        }
        try (InputStream srcInputStream = getInputStreamForVirtualFile(destFileUri)) {
            return FileUtil.copy(srcInputStream, destOutputStream);
        } catch (Exception e) {
            LOG.error("Failed to save virtual file: %s ", e.getMessage());
        }
        return false;
    }

    @Override
    public synchronized Uri save(Bitmap bitmap, String fileName, int storageType) {
        if (storageType == EXTERNAL) {
            String extraRelativePath = mFilePathManager.getTargetFolder(MEDIA, storageType);
            return mMediaStoreManager.saveToMediaStore(bitmap, fileName, extraRelativePath);
        } else {
            // create new file of same type in storage directory
            try {
                File file = new File(mFilePathManager
                        .getStorageDirectory(MEDIA, MediaType.IMAGE, storageType), fileName);
                FileUtil.makeParentDirs(file);
                if (file.createNewFile() && FileUtil.savePhoto(bitmap, file)) {
                    return getUri(file);
                }
            } catch (Exception e) {
                LOG.error("Failed to save bitmap: %s ", e.getMessage());
            }
        }
        return null;
    }

    @Override
    public Uri save(byte[] buffer, String fileName, int type, int storageType) {
        InputStream inputStream = new ByteArrayInputStream(buffer);
        return save(inputStream, fileName, type, storageType);
    }

    @Override
    public synchronized Uri saveToCache(Uri srcUri, String... subdirectories) {
        File cacheFile = createCacheFile(subdirectories);
        Uri destUri = getUri(cacheFile);
        if (destUri != null && FileUtil.copy(srcUri, destUri)) {
            return destUri;
        }
        return null;
    }

    @Override
    public synchronized Uri saveToCache(File srcFile, String... subdirectories) {
        File cacheFile = createCacheFile(subdirectories);
        if (cacheFile != null) {
            if (FileUtil.copy(srcFile, cacheFile)) {
                return getUri(cacheFile);
            }
        }
        return null;
    }

    @Override
    public synchronized Uri saveToCache(InputStream srcInputStream, String... subdirectories) {
        File cacheFile = createCacheFile(subdirectories);
        Uri destUri = getUri(cacheFile);
        try (OutputStream outputStream = getOutputStream(destUri)) {
            if (FileUtil.copy(srcInputStream, outputStream)) {
                return destUri;
            }
        } catch (IOException e) {
            LOG.error("Failed to save input stream to cache: %s ", e.getMessage());
        }
        return null;
    }

    @Override
    public synchronized Uri saveToCache(byte[] buffer, String... subdirectories) {
        InputStream inputStream = new ByteArrayInputStream(buffer);
        return saveToCache(inputStream, subdirectories);
    }

    @Override
    public synchronized Uri saveToCache(Bitmap bitmap, String... subdirectories) {
        File cacheFile = createCacheFile(subdirectories);
        if (cacheFile != null) {
            if (FileUtil.savePhoto(bitmap, cacheFile)) {
                return getUri(cacheFile);
            }
        }
        return null;
    }

    @Override
    public File createCacheFile(String... subdirectories) {
        if (subdirectories.length == 0) {
            throw new IllegalArgumentException("Segments must not be empty");
        }

        String[] directories = new String[subdirectories.length + 1];
        directories[0] = mFilePathManager.getCacheDirectory();
        System.arraycopy(subdirectories, 0, directories, 1, subdirectories.length);

        File cacheFile = new File(FilePathManager.constructPath(directories));
        // An existing file is deleted first so that createNewFile can succeed; creating a cache
        // file therefore discards its previous content.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        FileUtil.makeParentDirs(cacheFile);
        try {
            if (cacheFile.createNewFile()) {
                return cacheFile;
            }
        } catch (Exception e) {
            LOG.error("Failed to create cache file : %s ", e.getMessage());
        }
        return null;
    }

    @Override
    public File getCacheFile(String... subdirectories) {
        if (subdirectories.length == 0) {
            throw new IllegalArgumentException("Segments must not be empty");
        }

        String[] directories = new String[subdirectories.length + 1];
        directories[0] = mFilePathManager.getCacheDirectory();
        System.arraycopy(subdirectories, 0, directories, 1, subdirectories.length);

        return new File(FilePathManager.constructPath(directories));
    }

    @Override
    public synchronized Uri saveToPrivateStorage(Uri srcUri, String fileName, int type) {
        // create new file of same type in private storage directory
        Uri destUri = getUri(createPrivateFile(fileName, type));
        if (destUri != null && FileUtil.copy(srcUri, destUri)) {
            return destUri;
        }
        return null;
    }

    @Override
    public File createPrivateFile(String fileName, int type) {
        String extraPath = mFilePathManager.getTargetFolder(type, INTERNAL);
        File file = new File(FilePathManager.constructPath(mFilePathManager.getPrivateDataDirectory(), extraPath,
                fileName));
        FileUtil.makeParentDirs(file);
        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (Exception e) {
            LOG.error("Failed to create private file: %s ", e.getMessage());
        }
        return null;
    }

    @Override
    public Uri getUri(File srcFile) {
        if (srcFile == null || !srcFile.exists()) {
            return null;
        }

        try {
            int storageType = getStorageType(srcFile);

            if (storageType == EXTERNAL) {
                String filePath = mFilePathManager.getMediaStoreRelativePath(srcFile);
                if (filePath == null) {
                    return null;
                }
                // get uri by path and display name
                return mMediaStoreManager.getMediaStoreUri(srcFile.getName(), filePath,
                        FileUtil.getMediaType(srcFile.getName()));
            } else {
                try {
                    // get uri by file provider
                    return FileProvider.getUriForFile(AndroidUtil.getContext(), FILE_PROVIDER_AUTHORITY, srcFile);
                } catch (IllegalArgumentException e) {
                    return Uri.fromFile(srcFile);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public Uri createUri(File file) {
        if (file != null && !file.exists()) {
            return createNative(file);
        }
        return null;
    }

    @Override
    public InputStream getInputStream(Uri srcUri) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try {
            return resolver.openInputStream(srcUri);
        } catch (Exception e) {
            LOG.error("Failed to open input stream: %s ", e.getMessage());
        }
        return null;
    }

    /**
     * Opens a virtual document in its reported MIME type. It returns null for non-virtual Uris, an
     * unknown type or any failure, including a null descriptor, which the catch handles.
     */
    private InputStream getInputStreamForVirtualFile(Uri srcUri) {
        if (!FileUtil.isVirtualFile(srcUri)) {
            return null;
        }
        String mimeType = FileUtil.getVirtualFileMimeType(srcUri);
        if (mimeType == null) {
            return null;
        }
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try {
            AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(srcUri, mimeType, null);
            return fd.createInputStream();
        } catch (Exception e) {
            LOG.error("Failed to open input stream for virtual file: %s ", e.getMessage());
        }
        return null;
    }

    @Override
    public FileOutputStream getOutputStream(Uri destUri) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try {
            return (FileOutputStream) resolver.openOutputStream(destUri);
        } catch (Exception e) {
            LOG.error("Failed to open output stream : %s ", e.getMessage());
        }
        return null;
    }

    /**
     * Returns true for a missing file or a directory, meaning nothing to do. EXTERNAL files are
     * removed through MediaStore, and a file with no MediaStore row counts as deleted. Other areas
     * use File.delete().
     */
    private boolean deleteFile(File file) {
        if (!file.exists() || file.isDirectory()) {
            return true;
        }
        try {
            int storageType = getStorageType(file);
            if (storageType == EXTERNAL) {
                String filePath = mFilePathManager.getMediaStoreRelativePath(file);
                if (filePath == null) {
                    return false;
                }
                Uri uri = mMediaStoreManager.getMediaStoreUri(file.getName(), filePath,
                        FileUtil.getMediaType(file.getName()));
                return uri == null || deleteOnMediaStore(uri);
            } else {
                return file.delete();
            }
        } catch (Exception e) {
            LOG.error("Failed to delete file : %s ", e.getMessage());
            return false;
        }
    }

    /**
     * EXTERNAL directories are cleared by deleting every MediaStore row whose relative path
     * matches the directory, and then the directory itself is removed. Other directories are
     * emptied recursively first, because File.delete() fails on a directory that isn't empty.
     */
    private boolean deleteDirectory(File directory) {
        if (!directory.exists() || !directory.isDirectory()) {
            return true;
        }
        try {
            int storageType = getStorageType(directory);
            if (storageType == EXTERNAL) {
                FilePathManager.ExternalDirectory externalDirectory =
                        mFilePathManager.getBaseExternalDirectory(directory);
                if (externalDirectory == null) {
                    return false;
                }
                String selection = String.format("%s=?", MediaStore.MediaColumns.RELATIVE_PATH);
                String[] args = new String[] {
                        mFilePathManager.getMediaStoreRelativePath(directory)
                };
                // Downloads entries are queried in their own collection; any other base directory
                // uses the collection for its media type.
                Uri uri = (externalDirectory.getName().equals(Environment.DIRECTORY_DOWNLOADS)) ?
                        mMediaStoreManager.getExternalStorageDownloadsUri() :
                        mMediaStoreManager.getExternalStorageUri(externalDirectory.getMediaType());

                mMediaStoreManager.deleteMediaStoreFile(uri, selection, args);
            } else {
                File[] children = directory.listFiles();
                if (children != null) {
                    // Failures on individual children are ignored; they show up only as a false
                    // result from the final directory.delete().
                    for (File child : children) {
                        if (child.isDirectory()) {
                            deleteDirectory(child);
                        } else {
                            child.delete();
                        }
                    }
                }
            }
            // Shared by both branches, so the return value reports only whether the directory
            // itself is gone.
            return directory.delete();
        } catch (Exception e) {
            LOG.error("Failed to delete directory %s : %s ", directory.getAbsolutePath(), e.getMessage());
            return false;
        }
    }

    @Override
    public boolean delete(String fileName, int type, int storageType) {
        File file = getFile(fileName, type, storageType);
        return file == null || delete(file);
    }

    @Override
    public boolean delete(File file) {
        if (file ==  null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            return deleteDirectory(file);
        }
        return deleteFile(file);
    }

    @Override
    public boolean deleteOnMediaStore(Uri uri) {
        return mMediaStoreManager.deleteMediaStoreFile(uri, null, null) > 0;
    }

    /**
     * Classifies by substring match on the path. Any of the four app-owned directories makes it
     * INTERNAL. Otherwise the base external directory decides, and the app-specific external path
     * is tested before the general external path, so a path matching both is APP_EXTERNAL. A path
     * matching neither throws.
     */
    private int getStorageType(File file) throws IllegalStateException {
        String filePath = file.getPath();
        if (filePath.contains(mFilePathManager.getBaseDirectory()) ||
                filePath.contains(mFilePathManager.getCacheDirectory()) ||
                filePath.contains(mFilePathManager.getPrivateDataDirectory()) ||
                filePath.contains(mFilePathManager.getPrivateTempDirectory())) {
            return INTERNAL;
        }
        FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(file);
        if (externalDirectory == null) {
            throw new IllegalStateException("Unsupportable storage type of file or storage not available : "
                    + filePath);
        }
        String customAppFolderPath = externalDirectory.getAppExternalPath();
        if (customAppFolderPath != null && filePath.contains(customAppFolderPath)) {
            return APP_EXTERNAL;
        }
        if (filePath.contains(externalDirectory.getExternalPath())) {
            return EXTERNAL;
        }
        throw new IllegalStateException("Unsupportable storage type of file or storage not available : "
                + filePath);
    }

    private boolean isPrivateStorageFile(File file) {
        return file.getPath().contains(mFilePathManager.getPrivateDataDirectory());
    }

    @Override
    public String getExpandableRecordingPath(boolean encrypted) {
        return mFilePathManager.getExpandableRecordingPath(encrypted);
    }
}
