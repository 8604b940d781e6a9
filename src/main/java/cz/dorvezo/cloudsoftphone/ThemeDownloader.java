/*
 * Runs a theme download through the native engine and relays its events to listeners set from
 * Java. downloadTheme passes EngineTheme the URL, theme id and this object's own progress and
 * completion handlers, which forward to the callbacks set through the setters. Certificate
 * verification failures go to the listener with this downloader as the source, and certificate
 * exceptions are only logged. Each callback field is read when its event arrives, so a callback
 * set after a download starts still receives later events, and events are dropped while a callback
 * is unset.
 */
package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.EngineTheme;
import cz.dorvezo.libsoftphone.NativeBridge;

public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener {

    protected ProgressCallback mProgressCallback;
    protected CompletionCallback mCompletionCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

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
        // The handlers are passed as method references, so EngineTheme reports through this
        // instance and never calls the callback fields directly.
        EngineTheme.download(this, url, themeId, this::onDownloadProgress, this::onDownloadComplete);
    }

    @JNI
    public void cancel() {
        EngineTheme.cancel(this);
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
        // The downloader passes itself as the first argument, so one listener can serve several
        // downloaders and still tell which one failed.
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
