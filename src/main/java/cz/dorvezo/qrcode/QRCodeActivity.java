/*
 * Camera screen that scans QR codes and returns the decoded strings to its caller as an activity
 * result. onCreate builds a QRScanningProcessor whose listener finishes the activity on a new
 * result, places a CameraFragment in the preview container and registers a document picker. The
 * processor becomes the frame analyzer only once the fragment reports that the camera has started.
 * Picked images or PDFs pass through QRBitmapExtractor into the same processor, so gallery and
 * camera results reach the same finish path. The nested Contract launches the screen and unpacks
 * the string list from the result intent.
 */
package cz.dorvezo.qrcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlDelegate;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@ActivityNeedsStartupState(StartupLifecycle.State.UIReady)
public class QRCodeActivity extends Activity implements CameraFragment.CameraFragmentInterface, SystemUIControlDelegate {
    private static final Log LOG = new Log(QRCodeActivity.class);

    private CameraFragment mCameraFragment;
    private FrameLayout mRootLayout;
    private ImageView mGalleryButton;
    private ImageView mBackButton;
    private ViewGroup mScanIndicator;
    private Fade mFadeAnimation;
    /**
     * True while the fade transition runs. onDetection skips indicator changes during that time,
     * so a new fade never starts over one in progress.
     */
    private boolean mIsAnimationRunning;
    private String mLastLoadedQrString = null; //scanned QR code string
    private QRScanningProcessor mQRScanningProcessor; //detects qr code from bitmap and calls QRCodeActivity
    private long mTimeOfLastReportedCode = 0; //0 means that no code has been reported yet
    private SystemUIController mSystemUIController; // Controls visibility of system bars while the activity is active
    /**
     * Set just before the picker opens. onStop fires when the picker covers this screen, and this
     * flag stops onStop from finishing the activity, so the picked file can still be handled.
     */
    private boolean mIsInGallery;
    private ActivityResultLauncher<String[]> mDocumentPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrscanner);

        setUpAnimation();
        mRootLayout = (FrameLayout) findViewById(R.id.qr_scanner_root);
        mScanIndicator = (ViewGroup) findViewById(R.id.qr_scanner_indicator);
        mGalleryButton = (ImageView) findViewById(R.id.btn_gallery);
        mGalleryButton.setOnClickListener(this::onGalleryButtonClicked);

        mCameraFragment = new CameraFragment();
        mQRScanningProcessor = new QRScanningProcessor(new QRScanningProcessor.OnQrCodeResultListener() {
            @Override
            public void onQrCodeSuccess(ArrayList<String> codes) {
                // The codes are joined into one string so that a repeat of the same set of codes
                // can be recognized as not new.
                String qrString = codes != null ? getQrString(codes) : null;
                boolean newResult;

                //To assume that it is new result either the last string has to be
                // null or it has to be different
                newResult = mLastLoadedQrString == null || !mLastLoadedQrString.equals(qrString);

                if (newResult) {
                    long currentMillis = System.currentTimeMillis();

                    // to avoid duplicate result accepted in minimal timespan
                    boolean tolerableTimeSpan = currentMillis - mTimeOfLastReportedCode > QRCodeUtils.MIN_DELAY_BETWEEN_CODES_IN_MS;

                    // With MIN_DELAY_BETWEEN_CODES_IN_MS at 2000, a different code 1500 ms after
                    // the last report is dropped and one at 2500 ms is accepted. The initial 0
                    // lets the first code through.
                    if (tolerableTimeSpan) {
                        mTimeOfLastReportedCode = currentMillis;
                        //To keep track of last scanned QR code
                        mLastLoadedQrString = qrString;
                        // Finishes with the raw list of codes, not the joined string.
                        finisActivity(codes);
                    }
                }
            }

            @Override
            public void onQrCodeFailure(ArrayList<String> codes) {
            }

            @Override
            public void onDetection(boolean inProgress) {
                // The argument is the processor's in-progress flag read when the frame arrived, so
                // the indicator shows while no detection is running.
                if(!mIsAnimationRunning)
                    showScanIndicator(!inProgress);
            }
        });
        // While scanning, the status bar is hidden and content is laid under transparent
        // navigation bars. restoreSystemBars shows the status bar again and turns the overlay off.
        mSystemUIController = new SystemUIController() {
            @Override
            public void hideSystemBars() {
                setSystemBarsOverlay(getWindow(), true);
                setSystemBarsTransparent(getWindow(), WindowInsetsCompat.Type.navigationBars());
                hideSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
            }

            @Override
            public void restoreSystemBars() {
                showSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
                setSystemBarsOverlay(getWindow(), false);
            }

            @Override
            public View getContentView() {
                return QRCodeActivity.this.getContentView();
            }
        };

        FrameLayout previewContainer = findViewById(R.id.qrcode_preview_container);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(previewContainer.getId(), mCameraFragment)
                .commit();

        // Registered in onCreate because activity result launchers must be registered before the
        // activity is started.
        mDocumentPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                this::onDocumentSelected
        );
    }

    /**
     * Must run before any showScanIndicator call, which hands mFadeAnimation to TransitionManager.
     * The listener keeps mIsAnimationRunning in step with the 300 ms fade.
     */
    public void setUpAnimation() {
        mFadeAnimation = new Fade();
        mFadeAnimation.setDuration(300);
        mFadeAnimation.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                mIsAnimationRunning = true;
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                mIsAnimationRunning = false;
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
                mIsAnimationRunning = false;
            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });
    }

    private void showScanIndicator(boolean show){
        // beginDelayedTransition animates the visibility change that follows it using the fade.
        TransitionManager.beginDelayedTransition(mRootLayout, mFadeAnimation);

        mScanIndicator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends it, except when the document picker is what covered it.
        if (!mIsInGallery) {
            finish();
        }
    }

    /**
     * Joins the non-empty codes with no separator, e.g. ["ab", "", "cd"] gives "abcd", and an
     * empty list gives "".
     */
    private String getQrString(List<String> codes) {
        StringBuilder qrCodes = new StringBuilder();
        for (String code : codes)
            if (!TextUtils.isEmpty(code)) qrCodes.append(code);

        return qrCodes.toString();
    }

    /**
     * Returns the full code list under QRCODE_RESULT with RESULT_OK, which Contract.parseResult
     * reads back.
     */
    public void finisActivity(ArrayList<String> qrCodes) {
        Intent returnIntent = new Intent();// Use this to send result back to caller activity

        returnIntent.putExtra(QRCodeUtils.QRCODE_RESULT, qrCodes);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public SystemUIController getSystemUIController() {
        return mSystemUIController;
    }

    @Override
    public void onCameraStarted() {
        // The processor is handed to the fragment only from this callback, so scanning begins
        // after the camera start is reported.
        mCameraFragment.setOnImageAnalyzeCallback(mQRScanningProcessor);
    }

    @Override
    public int getCameraUseCase() {
        return 9;
    }

    @Override
    public int getFlashUiModeSetting() {
        return 2;
    }

    @Override
    public boolean shouldShowCapturingUi() {
        return false;
    }

    /**
     * The permission callback does not inspect result before launching the picker. mIsInGallery is
     * set first so that onStop keeps the activity alive.
     */
    public void onGalleryButtonClicked(View view) {
        Permission permission = Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE);
        permission.request(result ->
        {
            mIsInGallery = true;
            mDocumentPicker.launch(new String[]{"image/*", "application/pdf"});
        });
    }

    /**
     * OpenDocument gives null when the picker is cancelled, and scanning then simply continues
     * from the camera. A null bitmap from the extractor is passed on, and the processor reports it
     * as an invalid code.
     */
    private void onDocumentSelected(Uri fileUri) {
        mIsInGallery = false;

        if (fileUri != null) {
            Bitmap qrBackImage = new QRBitmapExtractor(this, fileUri).getQRBitmap();
            mQRScanningProcessor.detectBarCodeFromBitmap(qrBackImage);
        }
    }

    public static class Contract extends ActivityResultContract<Void, List<String>> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Void input) {
            return new Intent(context, QRCodeActivity.class);
        }

        @Override
        public List<String> parseResult(int resultCode, @Nullable Intent intent) {
            List<String> result = null;
            if (resultCode == RESULT_OK && intent != null) {
                result = Optional.ofNullable(intent.getStringArrayListExtra(QRCodeUtils.QRCODE_RESULT)).orElse(new ArrayList<>());
            }
            return result;
        }
    }
}
