/*
 * Forwards each native-side file storage call to whatever FileStorageNative implementation
 * FileStorageManager.getNative() returns at the moment of the call. The class holds no state, so
 * the implementation is looked up again on every call, and a change in what getNative() returns
 * takes effect on the next call. Arguments and results, including int descriptors and sizes, pass
 * through unchanged. Any exception the implementation throws propagates to the native caller.
 */
package cz.dorvezo.libsoftphone.filestorage;

import cz.dorvezo.ali.JNI;

/**
 * Entry point for the native file storage calls.
 * Delegates to the implementation provided by {@link FileStorageManager#getNative()}.
 */
final class FileStorageManagerNative {

    @JNI
    public FileStorageManagerNative() {
    }

    @JNI
    public void onContextInitialized() {
        FileStorageManager.getNative().onContextInitialized();
    }

    @JNI
    public void onSettingsChanged() {
        FileStorageManager.getNative().onSettingsChanged();
    }

    @JNI
    public int openFile(String fullPath, boolean writeAccess) {
        // Returns whatever int the implementation produces for this path and access flag; no
        // checks or mapping are added here.
        return FileStorageManager.getNative().openFileNative(fullPath, writeAccess);
    }

    @JNI
    public boolean deleteFile(String fullPath) {
        return FileStorageManager.getNative().deleteFileNative(fullPath);
    }

    @JNI
    public boolean deleteDirectoryRecursive(String fullPath) {
        // Forwarded to deleteDirectoryNative, so whether removal is recursive is decided entirely
        // by the implementation.
        return FileStorageManager.getNative().deleteDirectoryNative(fullPath);
    }

    @JNI
    public int getFileSize(String fullPath) {
        return FileStorageManager.getNative().getFileSizeNative(fullPath);
    }

    @JNI
    public String getBaseDirectory() {
        return FileStorageManager.getNative().getBaseDirectory();
    }

    @JNI
    public String getAppFilesDirectory() {
        return FileStorageManager.getNative().getAppFilesDirectory();
    }

    @JNI
    public String getUploadsDirectory() {
        return FileStorageManager.getNative().getUploadsDirectory();
    }

    @JNI
    public String getDownLoadsDirectory() {
        // JNI binds methods by name, so this native-facing spelling getDownLoadsDirectory differs
        // from the interface's getDownloadsDirectory, and each must be kept as it is.
        return FileStorageManager.getNative().getDownloadsDirectory();
    }

    @JNI
    public String getCacheDirectory() {
        return FileStorageManager.getNative().getCacheDirectory();
    }

    @JNI
    public String getPrivateDataDirectory() {
        return FileStorageManager.getNative().getPrivateDataDirectory();
    }

    @JNI
    public String getPrivateTempDirectory() {
        return FileStorageManager.getNative().getPrivateTempDirectory();
    }

    @JNI
    public String getSharedDirectory(String subdir) {
        return FileStorageManager.getNative().getSharedDirectory(subdir);
    }

    @JNI
    public String getRecordingDirectory(boolean private_) {
        return FileStorageManager.getNative().getRecordingDirectory(private_);
    }

    @JNI
    public String normalizeFileName(String fileName) {
        return FileStorageManager.getNative().normalizeFileName(fileName);
    }
}
