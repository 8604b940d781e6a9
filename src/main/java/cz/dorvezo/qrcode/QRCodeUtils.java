/*
 * Shared constants and helpers for the QR feature: result keys, a scanner-availability probe, the
 * 2000 ms minimum between accepted codes, and functions that feed scanned codes into a WebView
 * page and play feedback sounds. The WebView helpers rely on a page-side softphone object.
 * injectSoftphoneScript adds that object from the softphone.js asset when the page lacks an
 * initialized one, and handleUrl then calls its onQrCode function with a code.
 */
package cz.dorvezo.qrcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.google.mlkit.vision.barcode.BarcodeScanning;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public class QRCodeUtils {
    private static final Log LOG = new Log(QRCodeUtils.class);

    /**
     * The intent extra key under which QRCodeActivity stores the code list and under which
     * Contract reads it.
     */
    public static final String QRCODE_RESULT =  "qrcode";
    public static final String QR_CODES = "qrcodes";

    /**
     * Prefixed with the application id, so the name belongs to this app's namespace.
     */
    public static final String SCANNED_QR_CODE = AndroidUtil.getApplicationId() + ".SCANNED_QR_CODE";

    /**
     * Minimum delay set between codes, not in minutes  but in millis
     */
    public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000;

    /**
     * Probes by creating a default scanner client, and treats an IllegalStateException from
     * getClient as the scanner being unavailable.
     */
    public static boolean isQRScannerAvailable() {
        try {
            BarcodeScanning.getClient();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static void injectSoftphoneScript(WebView webView) {
        // The probe wraps softphone.callbackInitialized in try, so a page without that object
        // yields null instead of a script error.
        webView.evaluateJavascript("try { softphone.callbackInitialized(); } catch (error) {}",
                value -> {
                    // An empty, "null" or "false" answer means the page has no initialized
                    // callback, so the asset is injected. Any other value is only logged.
                    if (TextUtils.isEmpty(value) || value.equals("null") || value.equals("false")) {
                        try (InputStream is = AndroidUtil.getResources().getAssets().open("softphone.js")) {
                            final int size = is.available();
                            final byte[] buffer = new byte[size];
                            is.read(buffer);
                            // The asset bytes are sent Base64-encoded and decoded in the page with
                            // atob, so quotes or newlines in the script cannot break the
                            // surrounding string literal.
                            final String script = "var parent = document.getElementsByTagName('head').item(0);"
                                    + "var script = document.createElement('script');"
                                    + "script.type = 'text/javascript';"
                                    + "script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');"
                                    + "parent.appendChild(script);";
                            // The page may have finished loading before the returned value, and
                            // the document may have changed.
                            webView.evaluateJavascript(
                                    "javascript:(function() {"
                                            + "if (document.readyState === 'loading') {"
                                            + "document.addEventListener('DOMContentLoaded', (event) => {"
                                            + script
                                            + "});"
                                            + "} else {"
                                            + script
                                            + "}})()", null);

                        } catch (IOException ex) {
                            LOG.error("Error while injecting softphone.js script: " + ex.getMessage());
                        }
                    } else {
                        LOG.warning("QR scanner callback already initialized on the web page script");
                    }
                });
    }

    public static void handleUrl(WebView webView, String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            return;
        }
        // Quote and escape the scanned text so it is passed as a plain string literal
        String expression = "softphone.onQrCode(" + JSONObject.quote(qrCode) + ");";
        // The callback is null because the value the page returns is not needed.
        webView.evaluateJavascript(expression, null);
    }

    /**
     * true plays the acknowledge sound and false plays the error sound.
     */
    public static void playSound(boolean qrRead) {
        playSound(qrRead ? R.raw.qr_ack : R.raw.qr_error);
    }

    private static void playSound(int id) {
        AudioManager audioManager =
                (AudioManager) AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
        // Sounds play only in normal ringer mode, so silent and vibrate modes skip them.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }

        AssetFileDescriptor descriptor = AndroidUtil.getResources().openRawResourceFd(id);
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build());
            player.prepare();
            player.setLooping(false);
            // Each call creates its own player, and that player is released when playback
            // completes.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (IOException | IllegalStateException e) {
            LOG.error("Error while playing sound: " + e.getMessage());
        }
    }
}
