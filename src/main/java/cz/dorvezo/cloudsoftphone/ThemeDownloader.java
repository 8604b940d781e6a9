package cz.dorvezo.cloudsoftphone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.NativeBridge;

public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener {

    protected ProgressCallback mProgressCallback;
    protected CompletionCallback mCompletionCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

    /** where the downloaded theme goes */
    public static final String THEME_FILE_NAME = "theme.zip";
    private volatile boolean mCancelled;

    public ThemeDownloader() {
        construct();
    }

    @Override
    @JNI
    public void addCertificateException(String host, String reason) {
        NativeBridge.log("Certificate exception for " + host + ": " + reason);
    }

    @JNI
    public void downloadTheme(String url, int themeId) {
        mCancelled = false;
        final File target = new File(AndroidUtil.getContext().getDir("data", 0), THEME_FILE_NAME);
        new Thread(() -> {
            boolean completed = false;
            try {
                final URLConnection connection = new URL(url).openConnection();
                final long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    final byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int count; !mCancelled && (count = in.read(buffer)) > 0; done += count) {
                        out.write(buffer, 0, count);
                        if (length > 0) {
                            final int progress = (int) ((done + count) * 100 / length);
                            AndroidUtil.handler.post(() -> onDownloadProgress(progress));
                        }
                    }
                }
                completed = !mCancelled;
            } catch (IOException e) {
                NativeBridge.log("Theme " + themeId + " download failed: " + e);
            }
            final boolean result = completed;
            AndroidUtil.handler.post(() -> onDownloadComplete(result));
        }, "ThemeDownloader").start();
    }

    @JNI
    public void cancel() {
        mCancelled = true;
    }

    @JNI
    private void construct() {
        NativeBridge.log("Theme downloader created");
    }

    @JNI
    private void onDownloadComplete(boolean completed) {
        if (mCompletionCallback != null)
            mCompletionCallback.onDownloadComplete(completed);
    }

    @JNI
    private void onDownloadProgress(int progress) {
        if (mProgressCallback != null)
            mProgressCallback.onDownloadProgress(progress);
    }

    @JNI
    public void onCertificateVerificationFailed(String hostname, String algorithm) {
        if (mCertificateListener != null)
            mCertificateListener.onCertificateVerificationFailed(this, hostname, algorithm);
    }

    public void setCompletionCallback(CompletionCallback completionCallback) {
        mCompletionCallback = completionCallback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        mProgressCallback = progressCallback;
    }

    public void setCertificateListener(Certificate.VerificationFailedListener listener) {
        mCertificateListener = listener;
    }

    public interface ProgressCallback {
        void onDownloadProgress(int progress);
    }

    public interface CompletionCallback {
        void onDownloadComplete(boolean completed);
    }
}
