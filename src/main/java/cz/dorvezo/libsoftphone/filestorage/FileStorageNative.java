/*
 * Declares the operations that FileStorageManagerNative forwards to: lifecycle notifications,
 * lookups of named storage directories, and open, delete and size queries on full paths. The
 * implementation is obtained through FileStorageManager.getNative().
 */
package cz.dorvezo.libsoftphone.filestorage;

/**
 * Operations backing the native file storage calls, obtained via {@link FileStorageManager#getNative()}.
 */
interface FileStorageNative {
    void onContextInitialized();

    void onSettingsChanged();

    String getAppFilesDirectory();

    String getUploadsDirectory();

    String getDownloadsDirectory();

    String getCacheDirectory();

    String getPrivateDataDirectory();

    String getPrivateTempDirectory();

    String getSharedDirectory(String subdir);

    String getBaseDirectory();

    String getRecordingDirectory(boolean private_);

    int openFileNative(String fullPath, boolean writeAccess);

    boolean deleteFileNative(String fullPath);

    boolean deleteDirectoryNative(String fullPath);

    int getFileSizeNative(String fullPath);

    String normalizeFileName(String fileName);
}
