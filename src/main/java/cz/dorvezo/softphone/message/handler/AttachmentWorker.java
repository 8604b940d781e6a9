/*
 * Runs as a background WorkManager task that copies a picked file into attachment storage and,
 * when asked, writes two PNG thumbnails of it. doWork reads the input data, runs initAttachment
 * and reports success or failure. initAttachment checks the inputs, copies the file through
 * FileStorage, then calls generateThumbs. Thumbnail errors are swallowed, so only a missing input
 * or a failed copy makes the work fail.
 */
package cz.dorvezo.softphone.message.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;

public class AttachmentWorker extends Worker {
    /**
     * These keys are shared between the caller's input Data and this worker's output Data.
     */
    public final static String FILE_URI = "file_uri";
    public final static String MIME_TYPE = "mimeType";
    public final static String ATTACHMENT_URI = "attachment_uri";
    public final static String ITEM_INDEX = "item_index";
    public final static String ATTACHMENT_LOCAL_THUMB_URI = "attachment_local_thumb_uri";
    public final static String ATTACHMENT_NETWORK_THUMB_URI = "attachment_network_thumb_uri";

    public AttachmentWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParameters) {
        super(appContext, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing index reads as -1. The index and the attachment URI are copied into the output
        // on both success and failure, so whoever observes the work can tell which item finished.
        int itemIndex = getInputData().getInt(ITEM_INDEX, -1);
        String attachmentUriString = getInputData().getString(ATTACHMENT_URI);
        Data outputData = new Data.Builder()
                .putInt(ITEM_INDEX, itemIndex)
                .putString(ATTACHMENT_URI, attachmentUriString)
                .build();

        return initAttachment()
                ? Result.success(outputData)
                : Result.failure(outputData);
    }

    private boolean initAttachment () {
        String fileUriString = getInputData().getString(FILE_URI);
        String mimeTypeString = getInputData().getString(MIME_TYPE);
        String attachmentUriString = getInputData().getString(ATTACHMENT_URI);
        String networkThumbUriString = getInputData()
                .getString(ATTACHMENT_NETWORK_THUMB_URI);
        String localThumbUriString = getInputData()
                .getString(ATTACHMENT_LOCAL_THUMB_URI);

        // The media type is derived from the MIME string, and a null media type fails the check in
        // the same way as a missing input.
        Object[] fieldsToCheck = {
                fileUriString,
                mimeTypeString,
                attachmentUriString,
                MediaType.fromMimeType(mimeTypeString)
        };

        for (Object field : fieldsToCheck) {
            if (field == null) {
                return false;
            }
        }

        Uri fileUri = Uri.parse(fileUriString);
        Uri attachmentUri = Uri.parse(attachmentUriString);

        FileStorage fs = FileStorageManager.getInstance();

        // Virtual files go through saveVirtualFile and other files through save; both write into
        // the stream opened for the attachment URI.
        boolean isVirtualFile = FileUtil.isVirtualFile(fileUri);
        boolean isFileExist;
        // Try-with-resources closes the output stream before the result is checked. An IOException
        // while opening, writing or closing makes the worker fail.
        try (FileOutputStream out = fs.getOutputStream(attachmentUri)) {
            isFileExist = isVirtualFile
                    ? fs.saveVirtualFile(
                            fileUri,
                            out)
                    : fs.save(fileUri, out);
        } catch (IOException e) {
            return false;
        }
        if (!isFileExist) {
            return false;
        }

        // Thumbnails are made only when both thumbnail URIs are supplied; otherwise the copy alone
        // counts as success.
        if (networkThumbUriString != null && localThumbUriString != null) {
            Uri networkThumbUri = Uri.parse(networkThumbUriString);
            Uri localThumbUri = Uri.parse(localThumbUriString);
            generateThumbs(
                    attachmentUri,
                    networkThumbUri,
                    localThumbUri);
        }
        return true;
    }

    /**
     * Decodes the stored attachment, not the source file, at two requested sizes: a
     * LOCAL_PREVIEW_DIM square saved to localThumb, and a 5 by 5 one saved to networkThumb. A null
     * bitmap or an IOException skips that one thumbnail without affecting the other.
     */
    private void generateThumbs(
            @NonNull Uri source,
            @NonNull Uri networkThumb,
            @NonNull Uri localThumb) {
        ImageLoader imageLoader = ImageLoader.create(getApplicationContext());
        FileStorage fs = FileStorageManager.getInstance();
        Bitmap localPreview = imageLoader.loadImageInWorker(
                source,
                new Size(MediaUtils.LOCAL_PREVIEW_DIM, MediaUtils.LOCAL_PREVIEW_DIM)
        );
        if (localPreview != null) {
            try (OutputStream out = fs.getOutputStream(localThumb)) {
                localPreview.compress(
                        Bitmap.CompressFormat.PNG,
                        80,
                        out);
            } catch (IOException ignored) {
            }
        }

        Bitmap networkPreview = imageLoader.loadImageInWorker(
                source,
                new Size(5, 5)
        );
        if (networkPreview != null) {
            try (OutputStream out = fs.getOutputStream(networkThumb)) {
                networkPreview.compress(
                        Bitmap.CompressFormat.PNG,
                        10,
                        out);
            } catch (IOException ignored) {
            }
        }
    }
}
