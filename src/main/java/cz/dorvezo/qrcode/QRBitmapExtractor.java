/*
 * Turns a file URI picked by the user into a Bitmap for QR detection. getQRBitmap chooses the
 * route from the file name that FileUtil returns. A name ending in ".pdf" is copied into a cache
 * file through FileStorage, and its single page is rendered with PdfRenderer. Any other name is
 * decoded straight from the content resolver stream with BitmapFactory. When reading, copying or
 * rendering fails, both routes return null instead of throwing, so callers must handle a null
 * bitmap.
 */
package cz.dorvezo.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class QRBitmapExtractor {
    private static final Log LOG = new Log(QRBitmapExtractor.class);
    
    private Context mContext;
    private Uri mQRUri;

    public QRBitmapExtractor(Context context, Uri qrUri) {
        mContext = context;
        mQRUri = qrUri;
    }

    /**
     * Copies the document into a cache file first, because PdfRenderer needs a seekable
     * descriptor, which ParcelFileDescriptor.open gives for a File. Returns null when the cache
     * URI is missing or the copy into it fails.
     */
    private Bitmap getBitmapFromPdf(String filename) {
        FileStorage manager = FileStorageManager.getInstance();

        File qrCodeFile = manager.createCacheFile(filename);
        Uri qrCodeUri = manager.getUri(qrCodeFile);
        Bitmap bitmap = null;

        if (qrCodeUri != null && manager.save(mQRUri, manager.getOutputStream(qrCodeUri))) {
            try {
                ParcelFileDescriptor desc =
                        ParcelFileDescriptor.open(qrCodeFile, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer sandwich = new PdfRenderer(desc);

                int pageCount = sandwich.getPageCount();

                // Only a single-page document is accepted, so a two-page PDF returns null here
                // instead of rendering its first page.
                if (pageCount < 0 || pageCount > 1) {
                    return null;
                }

                PdfRenderer.Page page = sandwich.openPage(0);
                // The bitmap takes the page size in points, so a 612 x 792 page gives a 612 x 792
                // ARGB_8888 bitmap of about 1.9 MB.
                bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                        Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                sandwich.close();
            } catch (IOException e) {
                LOG.error("Wrong QR. Unable to render pdf: " + e.getMessage());
            }
            // The cache copy is only scheduled for deletion at VM exit, so it stays in the cache
            // while the process runs.
            qrCodeFile.deleteOnExit();
        } else {
            return null;
        }
        return bitmap;
    }

    private Bitmap getBitmapFromImage() {
        Bitmap bitmap = null;

        // The try-with-resources block closes the stream. decodeStream yields null for data it
        // cannot decode, and that null is returned as it is.
        try (InputStream inputStream = mContext.getContentResolver().openInputStream(mQRUri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            LOG.error("Selected QR code file does not exists");
        } catch (IOException e) {
            LOG.error("Wrong QR. Unable to extract values");
        }

        return bitmap;
    }

    public Bitmap getQRBitmap() {
        Bitmap bitmap;
        String filename = FileUtil.getFileNameFromUri(mContext, mQRUri);

        // The suffix check is case-sensitive, so a name such as "scan.PDF" goes down the image
        // route.
        if (filename.endsWith(".pdf")) {
            bitmap = getBitmapFromPdf(filename);
        } else {
            bitmap = getBitmapFromImage();
        }

        return bitmap;
    }
}
