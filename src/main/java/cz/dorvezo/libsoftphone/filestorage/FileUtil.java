/*
 * Static Android file helpers that copy between content URIs, files and streams, save bitmaps as
 * JPEG, build paths, open native descriptors, and derive MIME types, extensions and names for
 * files and URIs. The Context comes from the inherited getContext(). Every copy overload opens its
 * streams, creates parent directories where needed, and then funnels into copy(InputStream,
 * OutputStream). Each overload reports failure by returning false instead of throwing. Name
 * lookups chain together: getFileNameFromUri reads the provider's display name, parseFileName
 * appends an extension from the MIME type when the name has none, and isVirtualFile decides which
 * documents take the virtual-name path.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil extends AndroidUtil {
    private static final Log LOG = new Log(FileUtil.class);

    /**
     * Cuts at the last dot anywhere in the string, without regard to path separators; for example
     * "song.tar.gz" gives "song.tar", and a name with no dot is returned whole.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int posOfDot = fileName.lastIndexOf('.');
        if (posOfDot == -1) {
            return fileName;
        }

        return fileName.substring(0, posOfDot);
    }

    /**
     * A null stream from the resolver makes the inner copy fail and return false. An exception
     * while opening a stream is logged by its message and also yields false.
     */
    static boolean copy(Uri srcUri, Uri dstUri) {
        try {
            ContentResolver cr = getContext().getContentResolver();
            try (InputStream src = cr.openInputStream(srcUri);
                 OutputStream dest = cr.openOutputStream(dstUri)) {
                return copy(src, dest);
            }
        }
        catch (Exception e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    static boolean copy(File srcFile, File destFile) {
        try (FileInputStream is = new FileInputStream(srcFile)) {
            return copy(is, destFile);
        }
        catch (Exception e) {
            return false;
        }
    }

    static boolean copy(Uri srcUri, File destFile) {
        try {
            try (InputStream is = getContext().getContentResolver().openInputStream(srcUri)) {
                return copy(is, destFile);
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The destination is opened, which creates or truncates it, before the null check on is. A
     * null stream therefore returns false after the file already exists.
     */
    static boolean copy(InputStream is, File destFile) {
        try {
            // the parent directories must exist before the output file can be opened
            if (!makeParentDirs(destFile)) {
                return false;
            }

            try (FileOutputStream os = new FileOutputStream(destFile)) {
                if (is == null) {
                    return false;
                }

                return copy(is, os);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 at end of stream. Neither stream is flushed
     * or closed here, so the caller owns both. Any exception, including one caused by a null
     * stream, yields false.
     */
    public static boolean copy(InputStream input, OutputStream output) {
        try {
            byte[] copyBuffer = new byte[4096];
            int nread;

            while ((nread = input.read(copyBuffer)) > 0) {
                output.write(copyBuffer, 0, nread);
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean savePhoto(Bitmap bmp, File destFile) {
        LOG.info("savePhoto: Saving photo to file: " + destFile.getAbsolutePath());
        try {
            // if the write directory does not exist, report an error and abort
            if (!makeParentDirs(destFile)) {
                LOG.warning("savePhoto: Creating parent directories failed!");
                return false;
            }

            FileOutputStream out = new FileOutputStream(destFile);

            // the return value of compress is ignored
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return true;
        }

        // any exception makes the operation return failure
        catch (Exception e) {
            LOG.warning("savePhoto: Saving has thrown an exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The absolute path is taken first so that a bare relative name like "x.jpg" still has a
     * parent, the working directory. mkdirs also creates any missing ancestors.
     */
    public static boolean makeParentDirs(File file) {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir.exists()) {
            return true;
        }

        if (dir.mkdirs()) { // also makes parents if necessary
            return true;
        }

        LOG.error("makeParentDirs: Failed to make directory %s", dir);
        return false;
    }

    /**
     * Joins the segments from left to right with File(parent, child); for example ("/data", "a",
     * "b.txt") gives /data/a/b.txt. Calling it with no segments returns null.
     */
    public static File getFileAt(String... path) {
        if (path.length == 0) {
            return null;
        }

        File parent = new File(path[0]);
        for (int i = 1; i < path.length; ++i) {
            String directory = path[i];
            parent = new File(parent, directory);
        }
        return parent;
    }

    /**
     * detachFd hands the raw descriptor to the caller, so closing the AssetFileDescriptor at the
     * end of the block leaves it open. The caller must close the returned int. A result of -1
     * means the provider returned nothing or opening threw.
     */
    public static int getNativeFileDescriptor(Uri url, String mode) {
        ContentResolver resolver = getContext().getContentResolver();
        ParcelFileDescriptor pfd;
        int fd;

        try {
            try (AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(url, mode)) {
                if (assetFileDescriptor == null) {
                    return -1;
                }
                pfd = assetFileDescriptor.getParcelFileDescriptor();
                fd = pfd.detachFd();
            }
        }
        catch (Exception e) {
            return -1;
        }

        return fd;
    }

    /**
     * getFileExtension keeps the leading dot, which substring(1) drops before the lookup; for
     * example "call.ogg" becomes "ogg", which maps to audio/ogg. Only ogg and log are mapped here.
     * Other extensions go to MimeTypeMap, and a null or empty answer falls back to
     * application/octet-stream, as does a name with no extension.
     */
    public static String getMimeType(String fileName) {
        String extension = getFileExtension(fileName);

        String type = "application/octet-stream";

        if (!extension.isEmpty()) {
            extension = extension.substring(1);
            switch (extension) {
                case "ogg":
                    type = "audio/ogg";
                    break;
                case "log":
                    type = "text/plain";
                    break;
                default:
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            if (TextUtils.isEmpty(type)) {
                type = "application/octet-stream";
            }
        }

        return type;
    }

    public static MediaType getMediaType(String fileName) {
        return MediaType.fromMimeType(FileUtil.getMimeType(fileName));

    }

    /**
     * From API 27 on, the resolver's type is returned as is and may be null. On older versions the
     * type is guessed from the name's extension; a null name reaches getFileExtension as "" and so
     * gives application/octet-stream.
     */
    public static String getMimeType(Uri fileUri) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return getContext().getContentResolver().getType(fileUri);
        }

        final String fileName = getFileNameFromUri(getContext(), fileUri);
        return FileUtil.getMimeType(fileName);
    }

    public static String getVirtualFileMimeType(Uri fileUri) {
        final String[] mimeTypes;
        if (!isVirtualFile(fileUri)) {
            return null;
        }
        mimeTypes = getContext().getContentResolver().getStreamTypes(fileUri, "*/*");
        if (mimeTypes != null && mimeTypes.length != 0) {
            return mimeTypes[0];
        }
        else {
            return null;
        }
    }

    /**
     * The dot must come after the last separator, so "dir.v2/readme" gives "" while "dir/a.txt"
     * gives ".txt". The result keeps its leading dot.
     */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        int extIndex = fileName.lastIndexOf(".");
        int extSepIndex = fileName.lastIndexOf(File.separator);
        if (extIndex >= 0 && extIndex > extSepIndex) {
            return fileName.substring(extIndex);
        }
        else {
            return "";
        }
    }

    /**
     * Prefers the extension MimeTypeMap maps from the URI's MIME type, which has no dot. Only when
     * that lookup gives null does it fall back to the name-based form, which includes the dot.
     */
    public static String getFileExtension(Uri fileUri) {
        final String extension;
        final String mimeType = getMimeType(fileUri);
        MimeTypeMap mmap = MimeTypeMap.getSingleton();
        if ((extension = mmap.getExtensionFromMimeType(mimeType)) != null) {
            return extension;
        }
        final String fileName = getFileNameFromUri(getContext(), fileUri);
        return getFileExtension(fileName);
    }

    public static String getVirtualFileExtension(Uri fileUri) {
        if (!isVirtualFile(fileUri)) {
            return null;
        }
        final String mimeType = getVirtualFileMimeType(fileUri);
        MimeTypeMap mmap = MimeTypeMap.getSingleton();
        return mmap.getExtensionFromMimeType(mimeType);
    }

    /**
     * For content URIs the provider's DISPLAY_NAME is used, with an extension added from the MIME
     * type if the name lacks one, and an empty display name returns null. Other schemes, a null
     * cursor, an empty result or a missing column (which throws IllegalArgumentException) fall
     * back to the URI's last path segment.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                        if (!TextUtils.isEmpty(displayName)) {
                            return parseFileName(displayName, uri);
                        }
                        return null;
                    }
                }
            }
            catch (IllegalArgumentException ignored) {
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Unlike getFileNameFromUri, there is no last-segment fallback here. Anything other than a
     * non-empty display name on a virtual document yields null.
     */
    public static String getVirtualFileNameFromUri(Context context, Uri uri) {
        if (!isVirtualFile(uri)) {
            return null;
        }
        try {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    if (!TextUtils.isEmpty(displayName)) {
                        return parseVirtualFileName(displayName, uri);
                    }
                }
            }
        }
        catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Every line gets a trailing newline, even when the file's last line had none. An I/O error
     * during the read is logged and the text read so far is returned, while a missing file returns
     * null.
     */
    public static String readFile(File file) {
        FileReader freader;

        try {
            freader = new FileReader(file);
        }
        catch (FileNotFoundException e) {
            LOG.warning("File %s not found", file.getAbsolutePath());
            return null;
        }

        BufferedReader reader = new BufferedReader(freader);
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        }
        catch (IOException e) {
            LOG.warning("IOException while reading file %s:\n%s", file.getAbsolutePath(), e);
        }

        return builder.toString();
    }

    /**
     * Only document URIs are queried. The flags are read from the first row; when there is no row
     * they stay 0, meaning not virtual. A null cursor or an SQLiteException also gives false.
     */
    public static boolean isVirtualFile(Uri fileUri) {
        if (!DocumentsContract.isDocumentUri(getContext(), fileUri)) {
            return false;
        }

        try {
            Cursor cursor = getContext().getContentResolver().query(fileUri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                    null, null, null);
            int flags = 0;
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();
            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }
        catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Splits on literal dots, so "report" yields one part and gets an extension from the URI's
     * MIME type, while "report.pdf" yields two parts and is returned unchanged.
     */
    public static String parseFileName(String fileName, Uri fileUri) {
        final String[] fileNameParts = fileName.split("\\.");
        final int partsCount = fileNameParts.length;
        if (partsCount < 2) { // if no extension found, derive it from the mime type
            fileName = parseFileName(fileName, getMimeType(fileUri));
        }
        return fileName;
    }

    /**
     * For a name without a dot, the MIME type is mapped to an extension; for example "photo" with
     * image/jpeg becomes "photo.jpg" if MimeTypeMap maps it that way. When the type maps to
     * nothing, the name is returned unchanged.
     */
    public static String parseFileName(String fileName, String fileMimeType) {
        final String[] fileNameParts = fileName.split("\\.");
        final int partsCount = fileNameParts.length;

        if (partsCount < 2) {
            final String serverFileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType);
            if (!TextUtils.isEmpty(serverFileExt)) {
                fileName = String.format("%s.%s", fileName, serverFileExt);
            }
        }
        return fileName;
    }

    /**
     * Keeps only the text before the first dot and attaches the extension of the document's first
     * stream type, so "Budget.v2" with extension pdf becomes "Budget.pdf". When no extension is
     * found, the result is null rather than the original name.
     */
    private static String parseVirtualFileName(String fileName, Uri uri) {
        String fileRawName = fileName.split("\\.")[0];
        final String ext = getVirtualFileExtension(uri);
        if (!TextUtils.isEmpty(ext)) {
            return String.format("%s.%s", fileRawName, ext);
        }
        else {
            return null;
        }
    }
}
