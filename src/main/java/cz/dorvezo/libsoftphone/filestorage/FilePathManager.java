package cz.dorvezo.libsoftphone.filestorage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorage.ContentType;
import cz.dorvezo.libsoftphone.filestorage.FileStorage.StorageType;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class FilePathManager {


    private static final Log LOG = new Log(FilePathManager.class);

    /**
     * Default storage folder for all files
     */
    private static final String APP_FOLDER_NAME = AndroidUtil.getApplicationName();

    private static final String APP_FILES_FOLDER_NAME = "app_files";

    private static final String UPLOADS_FOLDER_NAME = "uploads";

    private static final String DOWNLOADS_FOLDER_NAME = "downloads";

    /**
     * Default storage folder for recording files
     */
    private static final String DEFAULT_RECORDING_STORAGE_FOLDER_NAME = "recordings";

    /**
     * Default storage folder for notifications
     */
    private static final String NOTIFICATIONS_FOLDER_NAME = "";

    /**
     * Default storage folder for ringtones
     */
    private static final String RINGTONES_FOLDER_NAME = "ringtones";

    /**
     * Default storage folder for media files (pictures, videos)
     */
    private static final String MEDIA_FOLDER_NAME = "";

    /**
     * Default storage folder for QuickDial icons
     */
    private static final String QD_FOLDER_NAME = "";

    /**
     * Default storage folder for previews
     */
    private static final String PREVIEWS_FOLDER_NAME = "previews";

    /**
     * Default storage folder for backup files
     */
    private static final String BACKUP_FOLDER_NAME = "backup";

    /**
     * Default storage folder for logs
     */
    private static final String LOGS_FOLDER_NAME = "logs";

    /**
     * Internal Files directory for application-specific data.
     *
     * @see Context#getFilesDir()
     */
    private static final String INTERNAL_STORAGE_PATH;

    /**
     * Cache directory in the internal storage.
     *
     * @see Context#getCacheDir()
     */
    private static final String INTERNAL_STORAGE_CACHE_PATH;

    /**
     * Android shared/external storage base path.
     *
     * @see Environment#getExternalStorageDirectory()
     */
    private static final String EXTERNAL_STORAGE_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Private app directory for temporary files.
     */
    private static final String PRIVATE_STORAGE_TEMP_PATH;

    /**
     * Private app directory for data files.
     */
    private static final String PRIVATE_STORAGE_PATH;

    /**
     * Double quote, asterisk, slash, colon, angle brackets, question mark, backslash and pipe.
     */
    private static final Pattern FILE_SYSTEM_RESERVED_CHARACTERS
        = Pattern.compile("[\"*/:<>?\\\\|]");

    /**
     * String indicating recording storage (internal app recording path - private files)
     */
    private static final String INTERNAL_EXPANDABLE_RECORDING_PATH = "%recording(internal)%";

    /**
     * Placeholder stored in the Recording Storage preference for the shared location. It is not a
     * real path, so every check on the preference excludes it before treating the value as a
     * directory.
     */
    private static final String EXTERNAL_EXPANDABLE_RECORDING_PATH = "%recording(external)%";

    /**
     * Map of all available shared directories declared by the {@link Environment} class.
     */
    private static Map<String, ExternalDirectory> mExternalDirs = new HashMap<>();

    /**
     * It stores information about the value of the Recording Storage preference.
     * If preference value changes, then this class need to be notified.
     */
    private static String recordingStoragePreference;

    static {
        // Runs at class load, so an application context must already be available. Context.getDir
        // creates the directory if needed.
        PRIVATE_STORAGE_PATH = AndroidUtil.getContext().getDir(
                "data",
                Context.MODE_PRIVATE).getAbsolutePath();
        PRIVATE_STORAGE_TEMP_PATH = AndroidUtil.getContext().getDir(
                "temp",
                Context.MODE_PRIVATE).getAbsolutePath();
        INTERNAL_STORAGE_PATH = AndroidUtil.getContext().getFilesDir().getAbsolutePath();
        INTERNAL_STORAGE_CACHE_PATH = AndroidUtil.getContext().getCacheDir().getAbsolutePath();
    }

    static {
        // Allowed shared media type directories
        mExternalDirs.put(Environment.DIRECTORY_DCIM, new ExternalDirectory(
            MediaType.IMAGE, Environment.DIRECTORY_DCIM));
        mExternalDirs.put(Environment.DIRECTORY_PICTURES, new ExternalDirectory(
            MediaType.IMAGE, Environment.DIRECTORY_PICTURES));
        mExternalDirs.put(Environment.DIRECTORY_MOVIES, new ExternalDirectory(
            MediaType.VIDEO, Environment.DIRECTORY_MOVIES));
        mExternalDirs.put(Environment.DIRECTORY_MUSIC, new ExternalDirectory(
            MediaType.AUDIO, Environment.DIRECTORY_MUSIC));
        mExternalDirs.put(Environment.DIRECTORY_ALARMS, new ExternalDirectory(
            MediaType.AUDIO, Environment.DIRECTORY_ALARMS));
        mExternalDirs.put(Environment.DIRECTORY_NOTIFICATIONS, new ExternalDirectory(
            MediaType.AUDIO, Environment.DIRECTORY_NOTIFICATIONS));
        mExternalDirs.put(Environment.DIRECTORY_PODCASTS, new ExternalDirectory(
            MediaType.AUDIO, Environment.DIRECTORY_PODCASTS));
        mExternalDirs.put(Environment.DIRECTORY_RINGTONES, new ExternalDirectory(
            MediaType.AUDIO, Environment.DIRECTORY_RINGTONES));
        mExternalDirs.put(Environment.DIRECTORY_DOCUMENTS, new ExternalDirectory(
            MediaType.APPLICATION, Environment.DIRECTORY_DOCUMENTS));
        mExternalDirs.put(Environment.DIRECTORY_DOWNLOADS, new ExternalDirectory(
            MediaType.APPLICATION, Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * Constructor
     */
    FilePathManager () {
        onSettingsChanged();
    }

    /**
     * Must be called whenever the Recording Storage preference changes. If preferences are not yet
     * available, the previously stored value is kept.
     */
    void onSettingsChanged() {
        if (Instance.preferences != null) {
            recordingStoragePreference = Instance.preferences.recordingStorage.get();
        }
    }

    /**
     * Gets the absolute path to the application files directory in the internal storage.
     */
    String getBaseDirectory() {
        return INTERNAL_STORAGE_PATH;
    }

    /**
     * Gets the absolute path to the application directory inside the internal storage for
     * filesystem-related files.
     */
    String getAppFilesDirectory() {
        return constructPath(getBaseDirectory(), APP_FILES_FOLDER_NAME);
    }

    /**
     * Gets the absolute path to the application directory inside the internal storage to store
     * uploaded files.
     */
    String getUploadsDirectory() {
        return constructPath(getAppFilesDirectory(), UPLOADS_FOLDER_NAME);
    }

    /**
     * Gets the absolute path to the application directory inside the internal storage to store
     * downloaded files.
     */
    String getDownloadsDirectory() {
        return constructPath(getAppFilesDirectory(), DOWNLOADS_FOLDER_NAME);
    }

    /**
     * Gets the absolute path to the application cache directory.
     */
    String getCacheDirectory() {
        return INTERNAL_STORAGE_CACHE_PATH;
    }

    /**
     * Gets the absolute path to the application private directory.
     */
    String getPrivateDataDirectory() {
        return PRIVATE_STORAGE_PATH;
    }

    /**
     * Gets the absolute path to the application private temporary directory.
     */
    String getPrivateTempDirectory() {
        return PRIVATE_STORAGE_TEMP_PATH;
    }

    /**
     * Gets the absolute path to the application directory in the shared storage section of the
     * given category (eg. {@link Environment#DIRECTORY_RINGTONES}).
     */
    String getSharedDirectory(String category) {
        // Example: category Ringtones gives "<shared Ringtones dir>/<app>".
        return constructPath(
            Environment.getExternalStoragePublicDirectory(category).getAbsolutePath(),
            APP_FOLDER_NAME);
    }

    /**
     * Gets the path to the appropriate directory for storing recording files. If external is
     * false, the recording is saved in the application's own private dir, otherwise it goes to
     * a shared folder (eg. music).
     *
     * @param external Used when the recording file is intended to be stored in external
     * shared storage
     */
    String getRecordingDirectory(boolean external) {
        try {
            return getStorageDirectory(FileStorage.RECORDINGS,
                MediaType.AUDIO,
                external ? FileStorage.EXTERNAL : FileStorage.INTERNAL);
        } catch (IllegalArgumentException e) {
            // Fallback paths: "<Music>/<app>/recordings" for external, "<files dir>/recordings"
            // for internal.
            LOG.warning("Was set unsupported file path for recordings, providing default one");
            if (external) {
                return constructPath(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC).getPath(),
                    APP_FOLDER_NAME, DEFAULT_RECORDING_STORAGE_FOLDER_NAME);
            } else {
                return constructPath(INTERNAL_STORAGE_PATH,
                    DEFAULT_RECORDING_STORAGE_FOLDER_NAME);
            }
        }
    }

    /**
     * Gets a directory to store the files depending on their type (generalized media or specific
     * media like ringtone, recording) and storage type (internal, external, app external).
     *
     * @param type type of the file, for example Text, Audio, etc.
     * @param category content category, for example Ringtone, Recording, Backup
     * @param storageType type of the storage
     * @return path of the directory
     */
    String getStorageDirectory(@ContentType int category, MediaType type,
        @StorageType int storageType) throws IllegalStateException {

        // Resolved before the storage type is checked, so an unknown category throws
        // IllegalStateException even for INTERNAL storage.
        ExternalDirectory baseExternalDirectory = getBaseExternalDirectory(category, type);

        switch (storageType) {
            case FileStorage.EXTERNAL:
                return constructPath(baseExternalDirectory.getExternalPath(),
                    getTargetFolder(category, storageType));
            // Example below API 29 for RINGTONES: "<external
            // root>/Android/media/<applicationId>/Ringtones/ringtones". From API 29 on, ringtones
            // and notifications use the app-specific directory like every other category.
            case FileStorage.APP_EXTERNAL:
                // Below API 29, ringtones and notifications go to /Android/media/<package>/.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && (category == FileStorage.RINGTONES || category == FileStorage.NOTIFICATIONS)) {
                    return constructPath(EXTERNAL_STORAGE_BASE_PATH, "Android", "media",
                        AndroidUtil.getApplicationId(), baseExternalDirectory.getName(),
                        getTargetFolder(category, storageType));
                }
                // getExternalFilesDir can return null when shared storage is unavailable, so null
                // is checked before building the path.
                if (baseExternalDirectory.getAppExternalPath() == null) {
                    throw new IllegalStateException("App external storage not available.");
                }
                return constructPath(baseExternalDirectory.getAppExternalPath(),
                    getTargetFolder(category, storageType));
            case FileStorage.INTERNAL:
                return constructPath(INTERNAL_STORAGE_PATH,
                    getTargetFolder(category, storageType));
            default:
                throw new IllegalStateException("Wrong storage type provided.");
        }
    }

    /**
     * Gets a mapped base {@link Environment} shared section directory for a given file, used to
     * map a given target folder to a {@link MediaStore} collection.
     *
     * @param fileName name of the file.
     * @param category content category.
     * @return {@link ExternalDirectory} object.
     */
    ExternalDirectory getBaseExternalDirectory(@ContentType int category, String fileName) {
        return getBaseExternalDirectory(category, FileUtil.getMediaType(fileName));
    }

    /**
     * Gets a mapped base {@link Environment} shared section directory for a given file, used to
     * map a given target folder to a {@link MediaStore} collection.
     *
     * @param type media type.
     * @param category content category.
     * @return {@link ExternalDirectory} object.
     */
    ExternalDirectory getBaseExternalDirectory(@ContentType int category,
        MediaType type) {
        switch (category) {
            case FileStorage.MEDIA:
                if (type == MediaType.IMAGE) {
                    return mExternalDirs.get(Environment.DIRECTORY_PICTURES);
                } else if (type == MediaType.VIDEO) {
                    return mExternalDirs.get(Environment.DIRECTORY_MOVIES);
                } else if (type == MediaType.AUDIO) {
                    return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
                } else {
                    return mExternalDirs.get(Environment.DIRECTORY_DOCUMENTS);
                }
            case FileStorage.QD_ICON:
                return mExternalDirs.get(Environment.DIRECTORY_PICTURES);
            case FileStorage.NOTIFICATIONS:
                return mExternalDirs.get(Environment.DIRECTORY_NOTIFICATIONS);
            case FileStorage.RINGTONES:
                return mExternalDirs.get(Environment.DIRECTORY_RINGTONES);
            case FileStorage.BACKUP:
            case FileStorage.LOGGING:
                return mExternalDirs.get(Environment.DIRECTORY_DOCUMENTS);
            case FileStorage.DOWNLOADS:
                return mExternalDirs.get(Environment.DIRECTORY_DOWNLOADS);
            case FileStorage.RECORDINGS:
                return getExternalRecordingsDirectory();
            default:
                throw new IllegalStateException("Failed to get base external directory.");
        }
    }

    /**
     * Gets a mapped base {@link Environment} shared section directory for a given file, used to
     * correctly map a given target folder to a {@link MediaStore} collection.
     *
     * @param file File object.
     * @return {@link ExternalDirectory} object, or null if none matches.
     */
    ExternalDirectory getBaseExternalDirectory(File file) {
        // Returns the first directory whose public or app-specific path occurs anywhere in the
        // file path. HashMap iteration order is unspecified, so if several match, which one wins
        // is not fixed. Returns null when nothing matches.
        String filePath = file.getPath();
        for (ExternalDirectory externalDirectory : mExternalDirs.values()) {
            if (filePath.contains(externalDirectory.getExternalPath())) {
                return externalDirectory;
            }

            String appExternalPath = externalDirectory.getAppExternalPath();
            if (appExternalPath != null && filePath.contains(appExternalPath)) {
                return externalDirectory;
            }
        }
        return null;
    }

    /**
     * Gets mapped base {@link Environment} shared section directory for recordings, used to
     * correctly map a given target folder to a {@link MediaStore} collection.
     *
     * <p>Check {@link Preferences#recordingStorage} description for more details about user's
     * possible custom external directory.</p>
     *
     * @return {@link ExternalDirectory} object.
     */
    ExternalDirectory getExternalRecordingsDirectory() {
        // A missing preference, or one still holding either expandable placeholder, means no
        // custom folder, so Music is used.
        if (recordingStoragePreference == null
            || recordingStoragePreference.contains(INTERNAL_EXPANDABLE_RECORDING_PATH)
            || recordingStoragePreference.contains(EXTERNAL_EXPANDABLE_RECORDING_PATH)) {
            return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
        }

        // Picks the first AUDIO directory whose name appears as a substring of the preference,
        // e.g. a preference containing "Podcasts" maps to Podcasts. Order follows the HashMap, and
        // Music is the fallback.
        for (ExternalDirectory externalDirectory : mExternalDirs.values()) {
            if (externalDirectory.getMediaType() == MediaType.AUDIO) {
                if (recordingStoragePreference.contains(externalDirectory.getName())) {
                    return externalDirectory;
                }
            }
        }
        return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Gets a target destination folder for a given directory type depending on storage type (internal,
     * external, app external).
     *
     * <p>Note: For EXTERNAL storage, the application folder is added as parent, except for a
     * custom external recordings folder.</p>
     *
     * @param category content type of the file.
     * @param storageType type of the storage
     * @return String representing relative path to the directory.
     */
    String getTargetFolder(@ContentType int category,
        @StorageType int storageType) {
        String targetFolder = "";

        switch (category) {
            case FileStorage.RINGTONES:
                targetFolder = RINGTONES_FOLDER_NAME;
                break;
            case FileStorage.RECORDINGS:
                // A custom external recordings folder is returned as is, relative to its shared
                // base directory. It skips the APP_FOLDER_NAME prefix added at the end of this
                // method. If the custom path cannot be mapped, it falls back to the default folder
                // with the prefix.
                if (storageType == FileStorage.EXTERNAL && recordingStoragePreference != null
                    && !recordingStoragePreference.contains(INTERNAL_EXPANDABLE_RECORDING_PATH)
                    && !recordingStoragePreference.contains(EXTERNAL_EXPANDABLE_RECORDING_PATH)) {
                    try {
                        return getExternalTargetFolder(new File(recordingStoragePreference));
                    } catch (IllegalArgumentException e) {
                        LOG.error("Can't retrieve recordings custom external target folder (using "
                            + "default one) due to : " + e.getMessage());
                        targetFolder = DEFAULT_RECORDING_STORAGE_FOLDER_NAME;
                    }
                } else {
                    targetFolder = DEFAULT_RECORDING_STORAGE_FOLDER_NAME;
                }
                break;
            case FileStorage.BACKUP:
                targetFolder = BACKUP_FOLDER_NAME;
                break;
            case FileStorage.DOWNLOADS:
                targetFolder = DOWNLOADS_FOLDER_NAME;
                break;
            case FileStorage.LOGGING:
                targetFolder = LOGS_FOLDER_NAME;
                break;
            default:
                break;
        }

        // For EXTERNAL the app folder becomes the parent, e.g. RINGTONES gives "<app>/ringtones".
        // Categories without a folder (MEDIA, QD_ICON, NOTIFICATIONS) give just "<app>".
        if (storageType == FileStorage.EXTERNAL) {
            return constructPath(APP_FOLDER_NAME, targetFolder);
        }
        return targetFolder;
    }

    /**
     * Gets an external (on {@link #EXTERNAL_STORAGE_BASE_PATH}) target destination folder for a
     * given file, used to correctly map a given target folder to a {@link MediaStore} collection.
     *
     * @param file java File object.
     * @return String representing directory path on shared section.
     */
    String getExternalTargetFolder(File file) throws IllegalArgumentException {
        // Plain substring test against the shared storage root, evaluated when the class loads.
        // The same string anywhere in the path passes.
        if (!file.getPath().contains(EXTERNAL_STORAGE_BASE_PATH)) {
            // Only paths on the shared storage are accepted.
            throw new IllegalArgumentException("is not external file");
        }

        ExternalDirectory baseExternalDirectory = getBaseExternalDirectory(file);
        if (baseExternalDirectory == null) {
            throw new IllegalArgumentException(
                "file path contains not accessible base directory");
        }
        // Prefers the public path when both could match. Otherwise it uses the app-specific path,
        // which getBaseExternalDirectory(File) has already matched.
        String basePath = file.getPath().contains(baseExternalDirectory.getExternalPath())
            ? baseExternalDirectory.getExternalPath()
            : baseExternalDirectory.getAppExternalPath();
        // Removes every occurrence of the base path, not only a leading one. Example:
        // "/storage/emulated/0/Music/Rec/a.wav" with base "/storage/emulated/0/Music" becomes
        // "/Rec/a.wav".
        String targetFolderPath = file.getAbsolutePath().replace(basePath, "");

        // Only a non-directory whose name has an extension is treated as a file. A path with no
        // extension keeps its last segment as a folder. isDirectory() is false for a path that
        // does not exist yet, so such paths count as files when they have an extension.
        if (!file.isDirectory()
            && !TextUtils.isEmpty(FileUtil.getFileExtension(file.getName()))) {
            // In case of file, we need to cut the name as well.
            targetFolderPath = targetFolderPath.replace(file.getName(), "");
        }

        // Strips one leading and one trailing separator, so "/Rec/" becomes "Rec". A file directly
        // in the base directory gives "".
        StringBuilder builder = new StringBuilder(targetFolderPath);
        if (builder.toString().startsWith(File.separator)) {
            builder.deleteCharAt(0);
        }
        if (builder.toString().endsWith(File.separator)) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Gets a relative path that should be assigned to {@code DATA_MEDIA_RELATIVE_PATH} column, when
     * inserting a new row into {@link MediaStore}.
     *
     * <p>Relative path consists of first part (corresponding to a {@link Environment} shared public
     * directory), equivalent to a collection for which is the file is destined to (eg. Pictures,
     * Music, Movies, etc.), and second part (optional) which corresponds to the user's custom target
     * folder (within given a shared base directory) to which file should be inserted.</p>
     *
     * @param file File object.
     * @return String representing path; below API level 29 the absolute path of the file.
     */
    String getMediaStoreRelativePath(File file) {

        // From API 29 on, the result is the MediaStore relative path, e.g. "Music/Rec/", always
        // ending with a separator. It is null when the file is not under a known shared directory.
        // Below API 29 the absolute file path is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ExternalDirectory baseExternalDirectory = getBaseExternalDirectory(file);
            if (baseExternalDirectory == null) {
                return null;
            }

            try {
                String folderPath = getExternalTargetFolder(file);
                return constructRelativePath(baseExternalDirectory.getName(), folderPath);
            } catch (IllegalArgumentException e) {
                LOG.error("Can't retrieve relative path of shared storage for file " + file.getName()
                    + "due to : " + e.getMessage());
                return null;
            }
        } else {
            return file.getAbsolutePath();
        }
    }

    /**
     * Gets a relative path that should be assigned to {@code DATA_MEDIA_RELATIVE_PATH} column, when
     * inserting a new row into {@link MediaStore}.
     *
     * <p>Relative path consists of first part (corresponding to a {@link Environment} shared public
     * directory), equivalent to a collection for which is the file is destined to (eg. Pictures,
     * Music, Movies, etc.), and second part (optional) which corresponds to the user's custom target
     * folder (within given a shared base directory) to which file should be inserted.</p>
     *
     * @return String representing path. For API level Q and above, it will return relative path,
     * depending on the folder type (i.e. Music, Alarms, Notifications, etc). For API level lower
     * than Q, this will return the absolute path including the file name.
     */
    String getMediaStoreRelativePath(String fileName, @ContentType int contentType) {
        ExternalDirectory baseExternalDirectory = getBaseExternalDirectory(contentType, fileName);
        // Uses the EXTERNAL target folder, so the path includes the app folder. On API 29+ a
        // ringtone gives "Ringtones/<app>/ringtones/". Below it, the absolute path including the
        // file name is returned.
        String folderPath = getTargetFolder(contentType, FileStorage.EXTERNAL);

        // Returning just relative path instead of a full path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return constructRelativePath(baseExternalDirectory.getName(), folderPath);
        } else {
            // Absolute path of the file in the shared storage.
            return constructPath(
                baseExternalDirectory.getExternalPath(), folderPath, fileName);
        }
    }

    /**
     * Builds a path from the given segments, using {@link File#separator} as delimeter.
     *
     * <p>The path will not end with separator.</p>
     */
    public static String constructPath(String... segments) {
        StringBuilder builder = new StringBuilder();
        appendPathSegments(builder, segments);
        if (builder.toString().endsWith(File.separator)) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Builds a path from the given segments, using {@link File#separator} as delimeter.
     *
     * <p>The path will end with separator.</p>
     */
    static String constructRelativePath(String... segments) {
        StringBuilder builder = new StringBuilder();
        appendPathSegments(builder, segments);
        if (!builder.toString().endsWith(File.separator)) {
            builder.append(File.separator);
        }
        return builder.toString();
    }

    /**
     * Replaces each reserved character with an underscore, e.g. "a:b?.txt" becomes "a_b_.txt".
     */
    static String normalizeFileName(String name) {
        return name.replaceAll(FILE_SYSTEM_RESERVED_CHARACTERS.pattern(), "_");
    }

    /**
     * Joins the non-empty segments with File.separator and skips empty ones. A separator goes
     * after every non-empty segment except the last array slot. So if the last segment is empty,
     * the output still ends with a separator: ("a", "b", "") gives "a/b/". constructPath strips
     * that trailing separator and constructRelativePath keeps it.
     */
    private static void appendPathSegments(StringBuilder builder,
        String... segment) {
        for (int i = 0; i < segment.length; i++) {
            if (!TextUtils.isEmpty(segment[i])) {
                builder.append(segment[i]);
                if (i < segment.length - 1) {
                    builder.append(File.separator);
                }
            }
        }
    }

    /**
     * Provides expandable path for the recording.
     *
     * @param isExternal flag about the Recording Storage option.
     * @return the external expandable path if isExternal is set, otherwise the internal one.
     */
    String getExpandableRecordingPath(boolean isExternal) {
        return isExternal ? EXTERNAL_EXPANDABLE_RECORDING_PATH : INTERNAL_EXPANDABLE_RECORDING_PATH;
    }

    /**
     * Wrapper class for external directories listed by API.
     *
     * @see Environment class. Only specific subset is in use
     */
    public static class ExternalDirectory {

        private final MediaType mMediaType;

        private final String mName;

        private final String mExternalPath;

        /**
         * Constructor
         */
        public ExternalDirectory (MediaType type, String name) {
            mMediaType = type;
            mName = name;
            // Resolved once when the entry is created, at class load for the map entries.
            mExternalPath = Environment.getExternalStoragePublicDirectory(name).getPath();
        }

        public MediaType getMediaType() {
            return mMediaType;
        }

        public String getName() {
            return mName;
        }

        public String getExternalPath() {
            return mExternalPath;
        }

        /**
         * It can return null instead of a valid path if shared external storage is not available.
         *
         * @return Absolute path to the application specific directory on the shared storage
         * or null if it couldn't be found.
         */
        public String getAppExternalPath() {
            // Queried on every call; the result may be null when shared storage is unavailable.
            File appExternalPath = AndroidUtil.getContext().getExternalFilesDir(mName);
            return appExternalPath != null ? appExternalPath.getPath() : null;
        }
    }


}
