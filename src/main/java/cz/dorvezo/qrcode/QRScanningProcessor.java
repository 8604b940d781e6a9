/*
 * Runs ML Kit detection limited to QR codes on camera frames and on single bitmaps, and posts
 * results to a listener through AndroidUtil.handler. mIsDetectionInProgress lets only one camera
 * frame be processed at a time. analyze sets the flag, and it is cleared when detection finds
 * nothing, when it fails, or when a frame cannot be wrapped. A found code leaves the flag set, so
 * later frames are dropped. Non-empty results go to onQrCodeSuccess with the acknowledge sound.
 * Null, empty or blank-first results show a toast, play the error sound and go to onQrCodeFailure.
 */
package cz.dorvezo.qrcode;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Surface;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.camera.CameraXController;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class QRScanningProcessor implements CameraXController.ImageAnalyzeCallback {
    private static final Log LOG = new Log(QRScanningProcessor.class);

    private BarcodeScanner mDetector;
    private OnQrCodeResultListener mOnQrCodeResultListener;
    /**
     * volatile because it is read on the frame-analysis thread and written from task listeners.
     */
    private volatile boolean mIsDetectionInProgress;

    /**
     * initDetector creates the scanner client, so an IllegalStateException from
     * BarcodeScanning.getClient propagates to whoever constructs this.
     */
    public QRScanningProcessor(OnQrCodeResultListener onQrCodeResultListener) throws IllegalStateException {
        mOnQrCodeResultListener = onQrCodeResultListener;
        initDetector();
    }

    private void initDetector() {
        BarcodeScannerOptions options = new BarcodeScannerOptions
                .Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        mDetector = BarcodeScanning.getClient(options);
    }

    @Override
    public synchronized void analyze(ImageProxy imageProxy) {
        // The indicator update is posted for every frame, including the frames dropped below.
        onQrDetection(mIsDetectionInProgress);
        // Frames that arrive during a detection, or that carry no image, are closed at once so the
        // camera can deliver the next one.
        if (mIsDetectionInProgress || imageProxy.getImage() == null) {
            imageProxy.close();
        } else {
            mIsDetectionInProgress = true;

            InputImage image;
            try {
                image = InputImage.fromMediaImage(
                        imageProxy.getImage(),
                        imageProxy.getImageInfo().getRotationDegrees());
            } catch (IllegalStateException e) {
                if (e.getMessage() == null) {
                    LOG.warning(e.toString());
                } else {
                    LOG.warning(e.getMessage());
                }
                mIsDetectionInProgress = false;
                imageProxy.close();
                return;
            }

            // The frame is closed only after detection completes, because the InputImage reads
            // from the frame's image.
            detectImage(image)
                    .addOnCompleteListener(task -> imageProxy.close());
        }
    }

    /**
     * Ignores the in-progress flag. A null bitmap is reported as a failure without running the
     * scanner. The rotation comes from the default display of Activity.getLast().
     */
    public void detectBarCodeFromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            detectImage(
                    InputImage.fromBitmap(bitmap, rotationDegreesToFirebaseRotation(Activity.getLast().getWindowManager().getDefaultDisplay().getRotation()))
            );
        } else {
            onQrResult(null);
        }
    }

    /**
     * Collects each barcode's display value in detector order. When nothing is found, the flag is
     * only cleared and no result is reported, for frames and bitmaps alike, while a failure
     * reports null.
     */
    private Task<List<Barcode>> detectImage(InputImage image) {
        return mDetector.process(image)
                .addOnSuccessListener(barcodes -> {
                    ArrayList<String> codes = new ArrayList<>();

                    for (Barcode barcode : barcodes) {
                        codes.add(barcode.getDisplayValue());
                    }

                    if (!barcodes.isEmpty()) {
                        onQrResult(codes);
                    } else {
                        mIsDetectionInProgress = false;
                    }
                })
                .addOnFailureListener(e -> {
                    onQrResult(null);
                    mIsDetectionInProgress = false;
                    LOG.error(e.getMessage());
                });
    }

    private void onQrResult(ArrayList<String> codes) {
        AndroidUtil.handler.post(() -> {
            if (mOnQrCodeResultListener != null) {
                // Only the first code is checked for text, so ["", "x"] counts as a failure.
                if (codes == null || codes.isEmpty() || TextUtils.isEmpty(codes.get(0))) {
                    ToastUtil.longToast(R.string.invalid_qr_code);
                    QRCodeUtils.playSound(false);
                    mOnQrCodeResultListener.onQrCodeFailure(codes);
                } else {
                    QRCodeUtils.playSound(true);
                    mOnQrCodeResultListener.onQrCodeSuccess(codes);
                }
            }
        });
    }

    private void onQrDetection(boolean inProgress) {
        AndroidUtil.handler.post(() -> {
            if (mOnQrCodeResultListener != null) {
                mOnQrCodeResultListener.onDetection(inProgress);
            }
        });
    }


    /**
     * Maps Surface rotation constants to degrees, e.g. ROTATION_90 to 90. Any other value throws
     * IllegalArgumentException.
     */
    private int rotationDegreesToFirebaseRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                throw new IllegalArgumentException("Not supported");
        }
    }

    /**
     * Callbacks are posted through AndroidUtil.handler. onDetection receives the in-progress flag
     * as it stood when a frame arrived.
     */
    public interface OnQrCodeResultListener {
        void onQrCodeSuccess(ArrayList<String> codes);
        void onQrCodeFailure(ArrayList<String> codes);
        void onDetection(boolean inProgress);
    }
}
